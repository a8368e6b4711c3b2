/*
 * Checks and repairs a newly generated outline against the outlines already saved for a novel. It
 * first collects known titles from the .txt files in the novel's outline directory. It then parses
 * the new outline with ChapterTitleUtils, renames chapters whose titles repeat earlier ones or
 * contain listed keywords, and rewrites those headings in the text. The repaired text is rejected
 * if TextSimilarity finds it similar to the first 100 lines of any saved file, or if two of its
 * chapters still share a title; otherwise it is returned.
 */
package app.ui2;

import com.welvalia.generator.model.Novel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class OutlineLoader {

    /**
     * success tells the caller which field to read: outline is set only on success and message
     * only on failure.
     */
    public static final class OutlineResult {
        public boolean success;
        public String outline;
        public String message;
    }

    /**
     * A null novel skips both directory scans. A null or empty outline skips title repair and the
     * duplicate scan.
     */
    public static OutlineResult buildOutline(String outline, Novel novel) {
        OutlineResult result = new OutlineResult();

        // 获取已存在的标题列表（大纲目录下文件中的标题）
        ArrayList<String> existingTitles = new ArrayList<>();
        if (novel != null) {
            File outlinesDir = new File(novel.getOutlineDirPath());
            if (outlinesDir.exists() && outlinesDir.isDirectory()) {
                File[] outlineFiles = outlinesDir.listFiles();
                if (outlineFiles != null) {
                    for (File file : outlineFiles) {
                        // Each title is kept once per file, and the merge loop further down keeps
                        // it once across all files.
                        if (file.isFile() && file.getName().endsWith(".txt")) {
                            // 先尝试从文件内容读取【标题】
                            List<String> fileTitles = new ArrayList<>();
                            if (file.exists()) {
                                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                                    String line;
                                    // The pattern is anchored, so only lines that begin with 【标题】
                                    // after trimming count.
                                    Pattern pattern = Pattern.compile("^【标题】(.+)$");
                                    while ((line = reader.readLine()) != null) {
                                        line = line.trim();
                                        Matcher matcher = pattern.matcher(line);
                                        if (matcher.find()) {
                                            String title = matcher.group(1).trim();
                                            if (!title.isEmpty() && !fileTitles.contains(title)) {
                                                fileTitles.add(title);
                                            }
                                        }
                                    }
                                } catch (IOException ignored) {
                                    // A read error prints its trace and keeps any titles read
                                    // before it. The file-name fallback still runs if none were
                                    // found.
                                    ignored.printStackTrace();
                                }
                            }
                            // 如果文件中没有找到标题，从文件名解析
                            if (fileTitles.isEmpty()) {
                                String fileName = file.getName();
                                // For a file named 第12章 - Storm.txt this yields Storm.
                                Pattern pattern = Pattern.compile("^第\\d+章\\s*-\\s*(.+)\\.txt$");
                                Matcher matcher = pattern.matcher(fileName);
                                if (matcher.find()) {
                                    String title = matcher.group(1).trim();
                                    if (!title.isEmpty()) {
                                        fileTitles.add(title);
                                    }
                                }
                            }
                            for (String title : fileTitles) {
                                if (!existingTitles.contains(title)) {
                                    existingTitles.add(title);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 自动检查并修复章节标题重复、不合法和标题名称缺失问题
        if (outline != null && !outline.isEmpty()) {
            HashMap<Integer, String> chapters = ChapterTitleUtils.parseChapters(outline);
            if (!chapters.isEmpty()) {
                // 复制已存在标题列表，用于检查大纲内重复
                ArrayList<String> tempExisting = new ArrayList<>(existingTitles);
                // Chapters are handled in ascending order, so each title is compared with the
                // saved titles plus the final titles of every lower-numbered chapter.
                List<Integer> sortedNums = new ArrayList<>(chapters.keySet());
                java.util.Collections.sort(sortedNums);
                // Edits go to this copy, while the map keeps the titles as parsed, because the
                // regexes below need the old text to find each heading.
                StringBuilder fixedOutline = new StringBuilder(outline);
                for (int num : sortedNums) {
                    String title = chapters.get(num);
                    String newTitle = title;
                    // 检查标题是否与已有标题或前面章节的标题重复
                    if (ChapterTitleUtils.isDuplicate(title, tempExisting)) {
                        if (title == null || title.isEmpty()) {
                            // 如果标题为空，使用默认格式
                            newTitle = "第" + num + "章";
                        } else {
                            // 尝试替换关键词
                            boolean replaced = false;
                            // Tries each fallback key present in the title and each of its
                            // alternatives in order. The first candidate that is not a duplicate
                            // wins, and the outer break stops any further keys.
                            for (Map.Entry<String, String[]> entry : ChapterTitleUtils.FALLBACK_REPLACEMENTS.entrySet()) {
                                String keyword = entry.getKey();
                                if (title.contains(keyword)) {
                                    String[] replacements = entry.getValue();
                                    for (String replacement : replacements) {
                                        String candidate = title.replace(keyword, replacement);
                                        if (!ChapterTitleUtils.isDuplicate(candidate, tempExisting)) {
                                            newTitle = candidate;
                                            replaced = true;
                                            break;
                                        }
                                    }
                                    if (replaced) {
                                        break;
                                    }
                                }
                            }
                            // 如果无法替换，添加数字后缀
                            if (!replaced) {
                                // For example, a repeated title X in chapter 7 becomes X（7）.
                                newTitle = title + "（" + num + "）";
                            }
                        }
                    }
                    // 检查标题是否包含特定关键词
                    if (ChapterTitleUtils.containsKeyword(newTitle)) {
                        if (newTitle == null || newTitle.isEmpty()) {
                            // 如果标题为空，使用默认格式
                            newTitle = "第" + num + "章";
                        } else {
                            // 替换关键词
                            for (String keyword : ChapterTitleUtils.TITLE_KEYWORDS) {
                                // Keywords are replaced in TITLE_KEYWORDS order on the running
                                // title. The result is not checked against tempExisting again, so
                                // any clash it creates is reported by the duplicate scan further
                                // down.
                                if (newTitle.contains(keyword)) {
                                    String[] replacements = ChapterTitleUtils.KEYWORD_REPLACEMENTS.get(keyword);
                                    if (replacements != null && replacements.length > 0) {
                                        // The choice depends only on the chapter number: with four
                                        // alternatives, chapter 6 takes index 6 % 4 = 2 and
                                        // chapter 8 takes index 0.
                                        String replacement = replacements[num % replacements.length];
                                        newTitle = newTitle.replace(keyword, replacement);
                                    } else {
                                        // 如果没有预定义替换词，移除关键词
                                        newTitle = newTitle.replace(keyword, "");
                                    }
                                }
                            }
                        }
                    }
                    // 如果标题被修改，更新大纲中的标题
                    if (!newTitle.equals(title)) {
                        // 替换大纲中的标题（标题须到行尾，不改以它开头的更长标题）
                        String oldPattern = "(?m)第" + num + "章[\\s:：\\-]*" + Pattern.quote(title) + "(?=[ \\t]*$)";
                        String newPattern = Matcher.quoteReplacement("第" + num + "章 - " + newTitle);
                        // The pattern above matches each heading line for this chapter whose old
                        // title runs to the end of the line, whatever separator it uses, and
                        // rewrites it with a single " - " separator. Pattern.quote and
                        // quoteReplacement keep regex characters, $ and backslashes in titles
                        // literal. The lookahead leaves a longer title that merely starts with the
                        // old one unchanged.
                        fixedOutline = new StringBuilder(fixedOutline.toString().replaceAll(oldPattern, newPattern));
                        // 也替换本章内（到下一章标题为止）的【标题】格式，前面同名章节的不动
                        Matcher chapterStart = Pattern.compile("第" + num + "章").matcher(fixedOutline);
                        int from = chapterStart.find() ? chapterStart.end() : 0;
                        Matcher nextChapter = Pattern.compile("第\\d+章").matcher(fixedOutline);
                        // The region ends at the next 第N章 after that point, or at the end of the
                        // text.
                        int to = nextChapter.find(from) ? nextChapter.start() : fixedOutline.length();
                        String oldTitlePattern = "(?m)【标题】" + Pattern.quote(title) + "(?=[ \\t]*$)";
                        String newTitlePattern = Matcher.quoteReplacement("【标题】" + newTitle);
                        // Only the slice is rewritten and spliced back, so 【标题】 lines of other
                        // chapters keep their text even when it is identical.
                        fixedOutline.replace(from, to, fixedOutline.substring(from, to).replaceAll(oldTitlePattern, newTitlePattern));
                    }
                    // 将新标题添加到临时列表，防止后续章节重复
                    tempExisting.add(newTitle);
                }
                // From here on, outline holds the repaired text, which the similarity check, the
                // duplicate check and the result all use.
                outline = fixedOutline.toString();
            }
        }

        // 检查本次大纲内容是否与目录下已有大纲（各取前100行）相似
        ArrayList<String> existingLines = new ArrayList<>();
        if (novel != null) {
            File outlinesDir = new File(novel.getOutlineDirPath());
            if (outlinesDir.exists() && outlinesDir.isDirectory()) {
                File[] outlineFiles = outlinesDir.listFiles();
                if (outlineFiles != null) {
                    for (File file : outlineFiles) {
                        if (file.isFile() && file.getName().endsWith(".txt")) {
                            // Files.lines is closed by try-with-resources. reduce joins the first
                            // 100 lines with newlines; an empty file adds nothing, and any read
                            // error skips the file.
                            try (Stream<String> fileLines = Files.lines(file.toPath())) {
                                fileLines
                                    .limit(100)
                                    .reduce((s1, s2) -> s1 + "\n" + s2)
                                    .ifPresent(existingLines::add);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
        // On a match the outline field stays unset and the repairs are discarded.
        if (TextSimilarity.isSimilarToAny(outline, existingLines)) {
            result.success = false;
            result.message = "大纲内容重复，请重新生成";
            return result;
        }

        // 检查大纲内的章节标题是否重复
        List<Integer> duplicateChapters = new ArrayList<>();
        if (outline != null && !outline.isEmpty()) {
            HashMap<Integer, String> outlineChapters = ChapterTitleUtils.parseChapters(outline);
            // Titles are compared lowercased. The first occurrence is accepted, and each later one
            // records its chapter number, listed in HashMap iteration order, e.g. [3, 5].
            HashSet<String> seenTitles = new HashSet<>();
            for (Map.Entry<Integer, String> entry : outlineChapters.entrySet()) {
                String title = entry.getValue();
                if (!seenTitles.add(title.toLowerCase())) {
                    duplicateChapters.add(entry.getKey());
                }
            }
        }
        if (!duplicateChapters.isEmpty()) {
            result.success = false;
            result.message = "大纲中存在重复章节: " + duplicateChapters;
            return result;
        }

        // 解析大纲并检查章节
        HashMap<Integer, String> newChapters = ChapterTitleUtils.parseChapters(outline);
        if (!newChapters.isEmpty()) {
            newChapters.size();
            for (Map.Entry<Integer, String> entry : newChapters.entrySet()) {
                entry.getKey().intValue();
                String title = entry.getValue();
                ChapterTitleUtils.isDuplicate(title, existingTitles);
                ChapterTitleUtils.containsKeyword(title);
            }
        }

        result.success = true;
        result.outline = outline;
        return result;
    }
}
