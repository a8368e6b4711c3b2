/*
 * Decides whether new generated text repeats any recent text by comparing only marker lines. Each
 * text is cut down to its 【章节定位】, 【主要事件】 and 【剧情推进】 lines, then compared as whole strings or as
 * sets of whitespace-separated words.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 文本相似度检测工具类
 */
public final class TextSimilarity {

  // 只保留以 【章节定位】、【主要事件】、【剧情推进】 开头的行
  public static String extractKeySections(String content) {
    StringBuilder sb = new StringBuilder();
    // Lines are trimmed before the prefix check, so indented marker lines still count; content
    // must be non-null.
    String[] lines = content.split("\n");
    for (String line : lines) {
      line = line.trim();
      // 捕捉带有标识的行
      if (line.startsWith("【章节定位】") || line.startsWith("【主要事件】") || line.startsWith("【剧情推进】")) {
        sb.append(line).append("\n");
      }
    }
    return sb.toString();
  }

  // 以空白字符为边界把文本分割为词汇集合
  static HashSet<String> splitWords(String text) {
    HashSet<String> words = new HashSet<>();
    // 根据空白字符分词（中文没有空格时，整句会成为一个词）
    String[] parts = text.split("\\s+");
    for (String p : parts) {
      if (!p.isEmpty()) {
        words.add(p);
      }
    }
    return words;
  }

  // 关键段落完全一样记为 1.0，否则按词集合的 Jaccard 系数计算；与任一文本超过 0.8 即视为相似
  public static boolean isSimilarToAny(String newContent, ArrayList<String> recentContents) {
    if (newContent == null || newContent.isEmpty() || recentContents.isEmpty()) return false;
    String newSections = extractKeySections(newContent);
    // A text without marker lines has nothing to compare, so it never counts as a repeat.
    if (newSections.isEmpty()) return false;
    for (String recent : recentContents) {
      String recentSections = extractKeySections(recent);
      double similarity = 0.0;
      if (newSections == null || recentSections == null) continue;

      // Equal sections count as 1.0.
      if (newSections.equals(recentSections)) {
        similarity = 1.0;
      } else {
        HashSet<String> w1 = splitWords(newSections);
        HashSet<String> w2 = splitWords(recentSections);
        if (w1.isEmpty() && w2.isEmpty()) continue;
        HashSet<String> intersection = new HashSet<>(w1);
        intersection.retainAll(w2);
        HashSet<String> union = new HashSet<>(w1);
        union.addAll(w2);
        similarity = union.isEmpty() ? 0.0 : (double) intersection.size() / union.size();
      }
      // Only values strictly above 0.8 count: 5 shared words out of 6 distinct gives 0.83 and
      // matches, while 4 out of 5 gives exactly 0.8 and does not.
      if (similarity > 0.8) {
        return true;
      }
    }
    return false;
  }
}
