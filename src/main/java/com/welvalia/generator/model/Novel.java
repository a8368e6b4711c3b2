/*
 * Represents one novel project on disk, keyed by its directory path. All file and folder locations
 * are derived from that directory: a setting file and a story-overview file directly inside it,
 * plus an outline folder and a chapter-content folder. createDirectories builds that layout and
 * exists checks the root folder. Counts, word total, genre, setting and backup time are plain
 * fields that callers fill in; nothing here computes them from the files.
 */
package com.welvalia.generator.model;

import java.io.File;

/**
 * 小说项目类
 * 代表一个完整的小说项目，包含所有相关信息
 */
public class Novel {

    private String novelName;       // 小说名称
    private String novelPath;       // 小说所在目录路径
    private int maxChapter;         // 最大章节号
    private int chapterCount;       // 章节数量
    private int outlineCount;       // 大纲数量
    private long createdAt;         // 创建时间
    private NovelGenre genre;       // 小说类型
    private long totalWordCount;    // 总字数
    private NovelSetting setting;   // 小说设定
    private int totalChapters;      // 总章数
    private long lastCloudBackupTime;  // 最后云备份时间

    public Novel() {
    }

    /**
     * This constructor defaults the genre to XUANHUAN. The no-arg constructor leaves genre null,
     * which getGenre covers with the same default.
     */
    public Novel(String novelName, String novelPath) {
        this.novelName = novelName;
        this.novelPath = novelPath;
        this.maxChapter = 0;
        this.genre = NovelGenre.XUANHUAN;
        this.totalWordCount = 0;
    }

    // Getters and Setters

    public String getNovelName() {
        return novelName;
    }

    public void setNovelName(String novelName) {
        this.novelName = novelName;
    }

    public String getNovelPath() {
        return novelPath;
    }

    public void setNovelPath(String novelPath) {
        this.novelPath = novelPath;
    }

    public int getMaxChapter() {
        return maxChapter;
    }

    public void setMaxChapter(int maxChapter) {
        this.maxChapter = maxChapter;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public int getOutlineCount() {
        return outlineCount;
    }

    public void setOutlineCount(int outlineCount) {
        this.outlineCount = outlineCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * 获取小说类型
     * @return 小说类型（不为null）
     */
    public NovelGenre getGenre() {
        // Falls back to XUANHUAN when genre is null, so callers always get a usable value even
        // after setGenre(null).
        return genre != null ? genre : NovelGenre.XUANHUAN;
    }

    /**
     * 设置小说类型
     * @param genre 小说类型
     */
    public void setGenre(NovelGenre genre) {
        this.genre = genre;
    }

    /**
     * 获取总字数
     * @return 总字数
     */
    public long getTotalWordCount() {
        return totalWordCount;
    }

    /**
     * 设置总字数
     * @param totalWordCount 总字数
     */
    public void setTotalWordCount(long totalWordCount) {
        this.totalWordCount = totalWordCount;
    }

    /**
     * 获取设定
     * @return 小说设定
     */
    public NovelSetting getSetting() {
        return setting;
    }

    /**
     * 设置设定
     * @param setting 小说设定
     */
    public void setSetting(NovelSetting setting) {
        this.setting = setting;
    }

    /**
     * 获取总章数
     * @return 总章数
     */
    public int getTotalChapters() {
        return totalChapters;
    }

    /**
     * 设置总章数
     * @param totalChapters 总章数
     */
    public void setTotalChapters(int totalChapters) {
        this.totalChapters = totalChapters;
    }

    /**
     * 获取设定文件路径
     * @return 设定文件路径
     */
    public String getSettingFilePath() {
        // Paths are plain string joins with the platform separator. For example, novelPath
        // "/data/书" gives "/data/书/小说基础设定.txt" on Unix. A null novelPath would produce a path
        // starting with "null".
        return novelPath + File.separator + "小说基础设定.txt";
    }

    /**
     * 获取故事概述文件路径
     * @return 故事概述文件路径
     */
    public String getStoryOverviewFilePath() {
        return novelPath + File.separator + "故事概述.txt";
    }

    /**
     * 获取最后云备份时间
     * @return 最后云备份时间
     */
    public long getLastCloudBackupTime() {
        return lastCloudBackupTime;
    }

    /**
     * 设置最后云备份时间
     * @param lastCloudBackupTime 最后云备份时间
     */
    public void setLastCloudBackupTime(long lastCloudBackupTime) {
        this.lastCloudBackupTime = lastCloudBackupTime;
    }

    /**
     * 检查是否存在设定文件
     * @return true 表示存在
     */
    public boolean hasSettingFile() {
        // File.exists is also true if a directory of that name is there, so this reports presence
        // only, not that it is a readable file.
        return new File(getSettingFilePath()).exists();
    }

    /**
     * 获取章节内容目录路径
     * @return 章节内容目录路径
     */
    public String getContentDirPath() {
        return novelPath + File.separator + "章节内容";
    }

    /**
     * 获取大纲目录路径
     * @return 大纲目录路径
     */
    public String getOutlineDirPath() {
        return novelPath + File.separator + "章节大纲";
    }

    /**
     * 检查小说目录是否存在
     * @return true 表示存在
     */
    public boolean exists() {
        File dir = new File(novelPath);
        // A regular file at the novel path does not count; the path must be a directory.
        return dir.exists() && dir.isDirectory();
    }

    /**
     * 创建小说相关所有目录
     * @return true 表示创建成功
     */
    public boolean createDirectories() {
        // The result is true when every folder already existed or was created. The &&
        // short-circuits, so once one mkdirs fails, the later folders are not attempted and the
        // method returns false.
        File novelDir = new File(novelPath);
        File outlineDir = new File(getOutlineDirPath());
        File contentDir = new File(getContentDirPath());

        boolean created = true;

        // Creating the root first keeps the order clear. mkdirs on a subfolder would also create
        // any missing parents.
        if (!novelDir.exists()) {
            created = novelDir.mkdirs();
        }
        if (!outlineDir.exists()) {
            created = created && outlineDir.mkdirs();
        }
        if (!contentDir.exists()) {
            created = created && contentDir.mkdirs();
        }

        return created;
    }

    @Override
    public String toString() {
        return "Novel{" +
                "novelName='" + novelName + '\'' +
                ", novelPath='" + novelPath + '\'' +
                ", maxChapter=" + maxChapter +
                '}';
    }
}
