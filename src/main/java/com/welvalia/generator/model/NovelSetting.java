package com.welvalia.generator.model;

/**
 * 小说基础设定模型类
 * 封装小说设定数据，提供数据访问和转换方法
 */
public class NovelSetting {
    /**
     * 小说标题
     */
    private String title;
    
    /**
     * 小说类型
     */
    private String genre;
    
    /**
     * 世界观设定
     */
    private String worldview;
    
    /**
     * 力量体系
     */
    private String powerSystem;
    
    /**
     * 主角设定
     */
    private String protagonist;
    
    /**
     * 配角设定
     */
    private String supporting;
    
    /**
     * 主线剧情
     */
    private String plotline;
    
    /**
     * 主题思想
     */
    private String theme;
    
    /**
     * 写作风格
     */
    private String style;
    
    /**
     * 获取小说标题
     * @return 小说标题
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * 获取小说类型
     * @return 小说类型
     */
    public String getGenre() {
        return genre;
    }
    
    /**
     * 获取世界观设定
     * @return 世界观设定
     */
    public String getWorldview() {
        return worldview;
    }
    
    /**
     * 获取力量体系
     * @return 力量体系
     */
    public String getPowerSystem() {
        return powerSystem;
    }
    
    /**
     * 获取主角设定
     * @return 主角设定
     */
    public String getProtagonist() {
        return protagonist;
    }
    
    /**
     * 获取配角设定
     * @return 配角设定
     */
    public String getSupporting() {
        return supporting;
    }
    
    /**
     * 获取主线剧情
     * @return 主线剧情
     */
    public String getPlotline() {
        return plotline;
    }
    
    /**
     * 获取主题思想
     * @return 主题思想
     */
    public String getTheme() {
        return theme;
    }
    
    /**
     * 获取写作风格
     * @return 写作风格
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * 设置小说标题
     * @param title 小说标题
     */
    public void setTitle(String title) {
        // No setter validates or trims; null and empty strings are stored as given.
        this.title = title;
    }
    
    /**
     * 设置小说类型
     * @param genre 小说类型
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }
    
    /**
     * 设置世界观设定
     * @param worldview 世界观设定
     */
    public void setWorldview(String worldview) {
        this.worldview = worldview;
    }
    
    /**
     * 设置力量体系
     * @param powerSystem 力量体系
     */
    public void setPowerSystem(String powerSystem) {
        this.powerSystem = powerSystem;
    }
    
    /**
     * 设置主角设定
     * @param protagonist 主角设定
     */
    public void setProtagonist(String protagonist) {
        this.protagonist = protagonist;
    }
    
    /**
     * 设置配角设定
     * @param supporting 配角设定
     */
    public void setSupporting(String supporting) {
        this.supporting = supporting;
    }
    
    /**
     * 设置主线剧情
     * @param plotline 主线剧情
     */
    public void setPlotline(String plotline) {
        this.plotline = plotline;
    }
    
    /**
     * 设置主题思想
     * @param theme 主题思想
     */
    public void setTheme(String theme) {
        this.theme = theme;
    }
    
    /**
     * 设置写作风格
     * @param style 写作风格
     */
    public void setStyle(String style) {
        this.style = style;
    }
    
    /**
     * 转换为文件内容
     * @return 格式化的小说设定文本
     */
    public String toFileContent() {
        // Each section is a bracketed heading line, then the value, then a blank line. The last
        // section ends with a single newline instead. A field never set is printed as the text
        // "null", since StringBuilder.append writes that for a null reference.
        StringBuilder sb = new StringBuilder();
        sb.append("=== 小说基础设定 ===\n\n");
        // Example: title "X" yields "【小说标题】\nX\n\n". Keep the headings in step with the fields
        // when adding one.
        sb.append("【小说标题】\n").append(title).append("\n\n");
        sb.append("【小说类型】\n").append(genre).append("\n\n");
        sb.append("【世界观设定】\n").append(worldview).append("\n\n");
        sb.append("【力量体系】\n").append(powerSystem).append("\n\n");
        sb.append("【主角设定】\n").append(protagonist).append("\n\n");
        sb.append("【配角设定】\n").append(supporting).append("\n\n");
        sb.append("【主线剧情】\n").append(plotline).append("\n\n");
        sb.append("【主题思想】\n").append(theme).append("\n\n");
        sb.append("【写作风格】\n").append(style).append("\n");
        return sb.toString();
    }
}
