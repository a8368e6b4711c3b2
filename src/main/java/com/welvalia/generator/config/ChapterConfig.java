package com.welvalia.generator.config;

/**
 * 章节配置类
 * 集中管理所有章节相关的配置参数
 */
public class ChapterConfig {

    // 每组章节数量配置
    private static int CHAPTERS_PER_FILE = 10;

    /**
     * 获取每组章节数量
     */
    public static int getChaptersPerFile() {
        // This value is static and mutable. A change through the setter affects every later group
        // and file-name calculation.
        return CHAPTERS_PER_FILE;
    }

    /**
     * 设置每组章节数量
     */
    public static void setChaptersPerFile(int chaptersPerFile) {
        // Zero would cause division by zero in getGroupStartChapter.
        if (chaptersPerFile <= 0) {
            throw new IllegalArgumentException("\u7ae0\u8282\u6570\u91cf\u5fc5\u987b\u5927\u4e8e0");
        }
        CHAPTERS_PER_FILE = chaptersPerFile;
    }

    /**
     * 计算章节组的开始章节号
     * @param chapterNumber 章节号
     * @return 组的开始章节号
     */
    public static int getGroupStartChapter(int chapterNumber) {
        // Chapter numbers start at 1. With 10 per group, chapters 1-10 give 1, 11 gives 11 and 25
        // gives 21. Java integer division truncates toward zero, so chapter 0 also gives 1.
        return ((chapterNumber - 1) / CHAPTERS_PER_FILE) * CHAPTERS_PER_FILE + 1;
    }

    /**
     * 计算章节组的结束章节号
     * @param chapterNumber 章节号
     * @return 组的结束章节号
     */
    public static int getGroupEndChapter(int chapterNumber) {
        int groupStart = getGroupStartChapter(chapterNumber);
        // With 10 per group, chapter 25 gives 21 + 10 - 1 = 30.
        return groupStart + CHAPTERS_PER_FILE - 1;
    }

    /**
     * 计算章节组的结束章节号（基于开始章节）
     * @param startChapter 开始章节号
     * @return 结束章节号
     */
    public static int calculateEndChapter(int startChapter) {
        // This does not snap to a group boundary: a start of 15 gives 24.
        return startChapter + CHAPTERS_PER_FILE - 1;
    }

    /**
     * 验证章节数量是否为每组数量的整数倍
     * @param totalChapters 总章节数量
     * @return 是否有效
     */
    public static boolean isValidChapterCount(int totalChapters) {
        // With 10 per group, 30 is valid; 25 and 0 are not.
        return totalChapters > 0 && totalChapters % CHAPTERS_PER_FILE == 0;
    }

    /**
     * 格式化大纲文件名
     * @param startChapter 开始章节
     * @param endChapter 结束章节
     * @return 大纲文件名
     */
    public static String formatOutlineFileName(int startChapter, int endChapter) {
        // A single-chapter outline uses a different name pattern; 11 to 20 gives a name beginning
        // "11-20".
        if (startChapter == endChapter) {
            return String.format("\u7b2c%d\u7ae0\u5927\u7eb2.txt", startChapter);
        }
        return String.format("%d-%d\u7ae0\u5927\u7eb2.txt", startChapter, endChapter);
    }

    /**
     * 格式化内容文件名
     * @param startChapter 开始章节
     * @param endChapter 结束章节
     * @return 内容文件名
     */
    public static String formatContentFileName(int startChapter, int endChapter) {
        // Unlike outline names, this always uses the range form, even when start equals end.
        return String.format("%d-%d\u7ae0\u5185\u5bb9.txt", startChapter, endChapter);
    }

    /**
     * 格式化临时大纲文件名
     * @param chapterNumber 章节号
     * @return 临时大纲文件名
     */
    public static String formatTempOutlineFileName(int chapterNumber) {
        return String.format("\u7b2c%d\u7ae0.txt", chapterNumber);
    }

    /**
     * 格式化临时内容文件名
     * @param chapterNumber 章节号
     * @return 临时内容文件名
     */
    public static String formatTempContentFileName(int chapterNumber) {
        return String.format("\u7b2c%d\u7ae0\u5185\u5bb9.txt", chapterNumber);
    }

    /**
     * 获取临时目录名称
     * @return 临时目录名称
     */
    public static String getTempDirName() {
        return "temp";
    }

}
