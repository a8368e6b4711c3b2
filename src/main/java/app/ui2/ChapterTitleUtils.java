/*
 * Parses chapter numbers and titles out of a plain-text outline, and supplies the keyword tables
 * and title checks that OutlineLoader uses to repair titles. parseChapters turns the outline into
 * a map from chapter number to title. isDuplicate and containsKeyword each test one title.
 * FALLBACK_REPLACEMENTS feeds duplicate repair and KEYWORD_REPLACEMENTS feeds keyword replacement.
 * All members are static, and both maps are filled once in the static block.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChapterTitleUtils {

    /**
     * Substring keywords that mark a title for replacement. containsKeyword tests them in this
     * order, and OutlineLoader replaces them in this order too, so a title holding two keywords
     * has the earlier one replaced first.
     */
    public static final List<String> TITLE_KEYWORDS = Arrays.asList(
            "\u4e4b\u95e8", "\u4e4b\u8c1c", "\u4e4b\u79d8", "\u4e4b\u52ab", "\u4e4b\u53d8", "\u4e4b\u6b87",
            "\u89c9\u9192", "\u7a81\u7834", "\u964d\u4e34", "\u88c2\u75d5", "\u5c01\u5370", "\u547d\u8fd0",
            "\u6289\u62e9", "\u8f6c\u6298", "\u4e4b\u8def", "\u4e4b\u59cb"
    );

    /**
     * Maps each TITLE_KEYWORDS entry to four alternatives; the block below uses exactly the same
     * sixteen keys. OutlineLoader picks an alternative by chapter number modulo the array length,
     * so with four options chapter 6 gets index 2.
     */
    public static final HashMap<String, String[]> KEYWORD_REPLACEMENTS = new HashMap<>();
    /**
     * Alternatives tried, in array order, when a title repeats an earlier one; its keys only
     * partly overlap TITLE_KEYWORDS. HashMap iteration order is undefined, so when a title holds
     * several keys, the key tried first need not be the first one inserted below.
     */
    public static final HashMap<String, String[]> FALLBACK_REPLACEMENTS = new HashMap<>();
    static {
        KEYWORD_REPLACEMENTS.put("\u4e4b\u95e8", new String[]{"\u5165\u53e3", "\u901a\u9053", "\u7981\u5730", "\u79d8\u5883"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u8c1c", new String[]{"\u771f\u76f8", "\u79d8\u5bc6", "\u9690\u60c5", "\u5f80\u4e8b"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u79d8", new String[]{"\u79d8\u5bc6", "\u9690\u79d8", "\u7384\u673a", "\u5965\u79d8"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u52ab", new String[]{"\u707e\u96be", "\u52ab\u96be", "\u6d69\u52ab", "\u52ab\u6570"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u53d8", new String[]{"\u53d8\u6545", "\u53d8\u5316", "\u5f02\u53d8", "\u7a81\u53d8"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u6b87", new String[]{"\u60b2\u5267", "\u60e8\u5267", "\u707e\u96be", "\u52ab\u96be"});
        KEYWORD_REPLACEMENTS.put("\u89c9\u9192", new String[]{"\u82cf\u9192", "\u5f00\u542f", "\u6fc0\u6d3b", "\u663e\u73b0"});
        KEYWORD_REPLACEMENTS.put("\u7a81\u7834", new String[]{"\u664b\u5347", "\u8de8\u8d8a", "\u8d85\u8d8a", "\u767b\u4e34"});
        // Some arrays, such as this one, include a string that contains its own key (compare the
        // escapes), so a replaced title can still hold a keyword.
        KEYWORD_REPLACEMENTS.put("\u964d\u4e34", new String[]{"\u5230\u6765", "\u51fa\u73b0", "\u73b0\u8eab", "\u964d\u4e34\u4e4b\u65e5"});
        KEYWORD_REPLACEMENTS.put("\u88c2\u75d5", new String[]{"\u88c2\u9699", "\u88c2\u7f1d", "\u7f3a\u53e3", "\u7834\u7efd"});
        KEYWORD_REPLACEMENTS.put("\u5c01\u5370", new String[]{"\u7981\u5236", "\u5c01\u5370\u672f", "\u5c01\u5370\u4e4b\u529b", "\u5c01\u5370\u4e4b\u5730"});
        KEYWORD_REPLACEMENTS.put("\u547d\u8fd0", new String[]{"\u5bbf\u547d", "\u5929\u547d", "\u547d\u6570", "\u8fd0\u6570"});
        KEYWORD_REPLACEMENTS.put("\u6289\u62e9", new String[]{"\u9009\u62e9", "\u51b3\u65ad", "\u51b3\u5b9a", "\u51b3\u62e9"});
        KEYWORD_REPLACEMENTS.put("\u8f6c\u6298", new String[]{"\u53d8\u5316", "\u53d8\u6545", "\u8f6c\u6298\u70b9", "\u7a81\u53d8"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u8def", new String[]{"\u4e4b\u9053", "\u4e4b\u884c", "\u4e4b\u65c5", "\u4e4b\u9014"});
        KEYWORD_REPLACEMENTS.put("\u4e4b\u59cb", new String[]{"\u4e4b\u521d", "\u4e4b\u59cb", "\u5f00\u7aef", "\u8d77\u59cb"});

        FALLBACK_REPLACEMENTS.put("\u8840\u8109", new String[]{"\u8840\u7edf", "\u8840\u8109\u4e4b\u529b", "\u8840\u8109\u5929\u8d4b"});
        FALLBACK_REPLACEMENTS.put("\u5c01\u5370", new String[]{"\u7981\u5236", "\u5c01\u5370\u4e4b\u529b", "\u5c01\u5370\u672f"});
        FALLBACK_REPLACEMENTS.put("\u89c9\u9192", new String[]{"\u82cf\u9192", "\u89c9\u9192\u4e4b\u529b", "\u89c9\u9192\u4eea\u5f0f"});
        FALLBACK_REPLACEMENTS.put("\u7a81\u7834", new String[]{"\u664b\u5347", "\u7a81\u7834\u74f6\u9888", "\u7a81\u7834\u5883\u754c"});
        FALLBACK_REPLACEMENTS.put("\u964d\u4e34", new String[]{"\u5230\u6765", "\u964d\u4e34\u4e4b\u65e5", "\u964d\u4e34\u4e4b\u65f6"});
        FALLBACK_REPLACEMENTS.put("\u88c2\u75d5", new String[]{"\u88c2\u9699", "\u88c2\u7f1d", "\u88c2\u75d5\u663e\u73b0"});
    }

    /**
     * Scans the outline line by line and returns a map from chapter number to title; null or empty
     * input yields an empty map. A heading such as 第3章：Title stores Title at once and remembers 3
     * as the current chapter. A later 【标题】Other line then overwrites chapter 3 with Other. A 【标题】
     * line before any heading is ignored, because the current number starts at -1, and for any
     * number the last title seen wins.
     */
    public static HashMap<Integer, String> parseChapters(String outline) {
        HashMap<Integer, String> chapters = new HashMap<>();
        if (outline == null || outline.isEmpty()) {
            return chapters;
        }

        // find() is used, so either pattern may match anywhere in the trimmed line, not only at
        // its start. The heading pattern skips spaces, ASCII or full-width colons and hyphens
        // between 章 and the title.
        String[] patterns = {
                "第(\\d+)章[\\s:：\\-]*(.+)",
                "【标题】(.+)"
        };

        String[] lines = outline.split("\n");
        int currentChapterNum = -1;

        for (String line : lines) {
            line = line.trim();
            for (String patternStr : patterns) {
                Pattern p = Pattern.compile(patternStr);
                Matcher m = p.matcher(line);
                if (m.find()) {
                    // The heading pattern is listed first, so a line matching both patterns is
                    // treated as a heading.
                    if (patternStr.startsWith("第")) {
                        currentChapterNum = Integer.parseInt(m.group(1));
                        String title = m.group(2).trim();
                        // A heading whose text trims to empty still sets the current number, so a
                        // following 【标题】 line can supply that chapter's title.
                        if (!title.isEmpty()) {
                            chapters.put(currentChapterNum, title);
                        }
                    } else {
                        String title = m.group(1).trim();
                        // The > 0 test also drops 【标题】 titles that follow a 第0章 heading, although
                        // a title on that heading line itself is stored.
                        if (!title.isEmpty() && currentChapterNum > 0) {
                            chapters.put(currentChapterNum, title);
                        }
                    }
                    // Only the first matching pattern is applied to each line.
                    break;
                }
            }
        }
        return chapters;
    }

    /**
     * Returns true when any TITLE_KEYWORDS entry occurs as a substring of the trimmed, lowercased
     * title, stopping at the first hit; a null or empty title gives false.
     */
    public static boolean containsKeyword(String title) {
        if (title == null || title.isEmpty()) {
            return false;
        }
        String lowerTitle = title.trim().toLowerCase();
        for (String keyword : TITLE_KEYWORDS) {
            if (lowerTitle.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for a case-insensitive exact match against each trimmed entry. A null or empty title
     * never counts as a duplicate, and existingTitles must be non-null because it is iterated
     * directly.
     */
    public static boolean isDuplicate(String title, ArrayList<String> existingTitles) {
        if (title == null || title.isEmpty()) {
            return false;
        }
        String trimmedTitle = title.trim().toLowerCase();
        for (String existing : existingTitles) {
            if (existing.trim().equalsIgnoreCase(trimmedTitle)) {
                return true;
            }
        }
        return false;
    }
}
