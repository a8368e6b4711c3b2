/*
 * Defines the fixed set of eight novel genres, each pairing a short Chinese display name with a
 * one-line description. Lookups go from display name to constant, with XUANHUAN as the fallback,
 * and the full list of names comes back in declaration order.
 */
package com.welvalia.generator.model;

/**
 * 小说类型枚举模型
 * 封装小说类型及其描述信息
 */
public enum NovelGenre {
    /**
     * 玄幻类型
     */
    XUANHUAN("玄幻", "东方玄幻，修炼升级，打脸爽文"),
    
    /**
     * 都市类型
     */
    DUSHI("都市", "都市生活，现代背景，商战情感"),
    
    /**
     * 仙侠类型
     */
    XIANXIA("仙侠", "仙侠修真，飞天遁地，渡劫成仙"),
    
    /**
     * 科幻类型
     */
    KEHUAN("科幻", "未来世界，星际探索，科技文明"),
    
    /**
     * 历史类型
     */
    LISHI("历史", "历史架空，权谋争霸，改写历史"),
    
    /**
     * 军事类型
     */
    JUNSHI("军事", "军旅生活，战争策略，铁血豪情"),
    
    /**
     * 游戏类型
     */
    YOUXI("游戏", "虚拟游戏，异界冒险，系统流"),
    
    /**
     * 灵异类型
     */
    LINGYI("灵异", "灵异悬疑，鬼怪传说，恐怖氛围");
    
    /**
     * 显示名称
     */
    private final String displayName;
    
    /**
     * 小说描述
     */
    private final String description;
    
    /**
     * 私有构造函数
     * @param displayName 显示名称
     * @param description 小说描述
     */
    private NovelGenre(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }
    
    /**
     * 根据显示名称获取枚举值
     * @param displayName 显示名称
     * @return 对应的枚举值，如果未找到则返回默认值 XUANHUAN
     */
    public static NovelGenre fromDisplayName(String displayName) {
        // Linear scan in declaration order using exact String.equals, so a name with surrounding
        // spaces does not match.
        for (NovelGenre genre : values()) {
            if (genre.displayName.equals(displayName)) {
                return genre;
            }
        }
        // Reached for null, empty or unknown names, since equals(null) is false for every
        // constant; for example fromDisplayName("武侠") yields XUANHUAN rather than null or an
        // exception.
        return XUANHUAN;
    }
    
    /**
     * 获取所有显示名称
     * @return 显示名称数组
     */
    public static String[] getAllDisplayNames() {
        NovelGenre[] genres = values();
        // A new array each call, sized to the constants and filled in declaration order, so index
        // 0 is "玄幻"; changing it does not affect the enum.
        String[] names = new String[genres.length];
        for (int i = 0; i < genres.length; i++) {
            names[i] = genres[i].displayName;
        }
        return names;
    }
    
    /**
     * 获取描述
     * @return 描述
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * 获取显示名称
     * @return 显示名称
     */
    public String getDisplayName() {
        return displayName;
    }
}
