/*
 * Parses the setting text line by line in one pass, keeping the current 【…】 section and, inside
 * the milestone section, the chapter at which the current volume starts. Each line has "**"
 * removed and any leading list mark stripped. It is then routed by section into one of the three
 * lists of the ParsedDocument that parse returns.
 */
package story;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a novel's base setting: the milestone items of 【剧情里程碑规划】 with the chapter their
 * volume starts at, the lines of 【伏笔与填坑计划】, and the names in 【人物档案库】.
 */
public final class StoryModel {

    public static final class ChapterMention {
        public String text;
        public int chapter;

        public ChapterMention(String text, int chapter) {
            this.text = text;
            this.chapter = chapter;
        }
    }

    public static final class RelatedNote {
        public String text;

        public RelatedNote(String text) {
            this.text = text;
        }
    }

    public static final class CharacterEntry {
        public String name;

        public CharacterEntry(String name) {
            this.name = name;
        }
    }

    public static final class ParsedDocument {
        public List<ChapterMention> mentions = new ArrayList<>();
        public List<RelatedNote> relatedNotes = new ArrayList<>();
        public List<CharacterEntry> characters = new ArrayList<>();
    }

    /**
     * Matches a chapter span such as "11-20章" or "1至10章" and captures only its first number.
     */
    private static final Pattern CHAPTER_RANGE = Pattern.compile("(\\d+)\\s*[-~～—至到]\\s*\\d+\\s*章");
    /**
     * A numbered prefix ("1." or "2、") or a bullet ("-", "•", "*"), with the spaces after it.
     */
    private static final Pattern LIST_MARK = Pattern.compile("^(?:\\d+[.、．]|[-•*])\\s*");
    private static final Pattern ROLE = Pattern.compile("主角|配角|反派|女主|男主|角色|人物");
    /**
     * Two to five leading CJK ideographs or middle dots, taken as the character's name.
     */
    private static final Pattern NAME = Pattern.compile("^([\\u4e00-\\u9fa5·]{2,5})");

    /** A null or empty setting gives empty lists. */
    public static ParsedDocument parse(String settingText) {
        ParsedDocument doc = new ParsedDocument();
        if (settingText == null) return doc;
        String section = "";
        int volumeStart = 0;
        for (String raw : settingText.split("\n")) {
            String line = raw.trim().replace("**", "");
            // A header line only switches the section; any text after 】 on it is dropped.
            if (line.startsWith("【") && line.indexOf('】') > 0) {
                section = line.substring(1, line.indexOf('】'));
                continue;
            }
            Matcher mark = LIST_MARK.matcher(line);
            boolean item = mark.find();
            String body = item ? line.substring(mark.end()).trim() : line;
            if (body.isEmpty()) continue;
            if (section.startsWith("剧情里程碑")) {
                Matcher range = CHAPTER_RANGE.matcher(body);
                // A non-list line with a span, e.g. "第一卷（1-30章）", sets volumeStart to 1, and the
                // list items after it are tagged with chapter 1.
                if (!item && range.find()) {
                    volumeStart = Integer.parseInt(range.group(1));
                } else if (item && volumeStart > 0) {
                    doc.mentions.add(new ChapterMention(afterLabel(body), volumeStart));
                }
            } else if (section.startsWith("伏笔")) {
                doc.relatedNotes.add(new RelatedNote(body));
            } else if (section.startsWith("人物档案") && item) {
                String[] parts = body.split("[:：]", 2);
                // "主角：林轩（…）" names the character after the role label, "林轩：…" before it.
                String candidate = parts.length == 2 && ROLE.matcher(parts[0]).find() ? parts[1].trim() : parts[0].trim();
                Matcher name = NAME.matcher(candidate);
                // Rejects a match that contains a role word, such as a bare "主角" label.
                if (name.find() && !ROLE.matcher(name.group(1)).find()) {
                    doc.characters.add(new CharacterEntry(name.group(1)));
                }
            }
        }
        return doc;
    }

    /** "核心冲突：家族内斗" gives "家族内斗"; a line without a label is kept whole. */
    private static String afterLabel(String body) {
        // The split limit of 2 keeps any later colons inside the value.
        String[] parts = body.split("[:：]", 2);
        return parts.length == 2 && !parts[1].trim().isEmpty() ? parts[1].trim() : body;
    }
}
