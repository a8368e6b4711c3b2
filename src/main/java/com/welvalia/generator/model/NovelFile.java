/*
 * Wraps one text file for display, computing its name, word count and formatted modification time
 * once in the constructor. The getters then return those cached values, so later changes to the
 * file are not reflected without building a new instance.
 */
package com.welvalia.generator.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.backup.BackupIo;

/**
 * 小说文件实体类
 */
public class NovelFile {
    private File file;
    private String name;
    private long wordCount;
    private String lastModified;
    private String type;

    public NovelFile(File file, String type) {
        this.file = file;
        this.type = type;
        // replace removes every ".txt" in the name, not only a trailing one. For example,
        // "a.txt.txt" becomes "a".
        this.name = file.getName().replace(".txt", "");
        // A missing or unreadable file yields empty content, so the count is taken over an empty
        // string rather than the constructor throwing.
        String content = readFileContent(file);
        this.wordCount = BackupIo.countWords(content);

        // 格式化修改时间
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        this.lastModified = sdf.format(new Date(file.lastModified()));
    }

    private String readFileContent(File file) {
        if (file == null || !file.exists()) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, is followed by a single "\n". This normalises
                // CRLF endings before counting.
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取文件对象
     * @return 文件对象
     */
    public File getFile() {
        return file;
    }

    /**
     * 获取最后修改时间
     * @return 最后修改时间（格式：MM月dd日 HH:mm）
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * 获取文件名（不含扩展名）
     * @return 文件名
     */
    public String getName() {
        return name;
    }

    /**
     * 获取文件类型
     * @return 文件类型
     */
    public String getType() {
        return type;
    }

    public String getWordInfo() {
        String wordInfo;
        // Only counts strictly above 10000 switch to the 万 unit. For example, 12345 becomes
        // 1.2345, shown as "1.2万字", while exactly 10000 stays "10000字".
        if (wordCount > 10000) {
            wordInfo = String.format(Locale.CHINA, "%.1f万字", (double) wordCount / 10000.0);
        } else {
            wordInfo = wordCount + "字";
        }
        return wordInfo;
    }
}
