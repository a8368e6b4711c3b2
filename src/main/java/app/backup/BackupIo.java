package app.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text helpers for novel files and settings: word and character counts, and the narrative
 * perspective and target channel read from a setting.
 */
public final class BackupIo {

    /**
     * The novel's "字数": each CJK character counts once, and so does each run of Latin letters or
     * digits. Null gives 0.
     */
    public static int countWords(String text) {
        if (text == null) return 0;
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                if (!inWord) count++;
                inWord = true;
                continue;
            }
            inWord = false;
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) count++;
        }
        return count;
    }

    /** Characters that are not whitespace. Null gives 0. */
    public static int countCharacters(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) count++;
        }
        return count;
    }

    /** Characters that are not whitespace, as countCharacters. */
    public static int countChars(String text) {
        return countCharacters(text);
    }

    /** The MD5 of the file as lower-case hex, the checksum the restore compares. */
    public static String readContent(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                md5.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** "第一人称" or "第三人称" from the setting's 【叙事视角】 section, or null. */
    public static String detectPerspective(String setting) {
        return sectionChoice(setting, "【叙事视角】", "第一人称", "第三人称");
    }

    /** "女频" or "男频" from the setting's 【目标频道】 section, or null. */
    public static String extractChannel(String setting) {
        return sectionChoice(setting, "【目标频道】", "女频", "男频");
    }

    /**
     * The section runs from its header to the next "【". Of the two values, the one written first
     * there wins; null when the section or both values are missing.
     */
    private static String sectionChoice(String text, String header, String first, String second) {
        int start = text == null ? -1 : text.indexOf(header);
        if (start < 0) return null;
        start += header.length();
        int end = text.indexOf('【', start);
        String section = end < 0 ? text.substring(start) : text.substring(start, end);
        int a = section.indexOf(first);
        int b = section.indexOf(second);
        if (a < 0 && b < 0) return null;
        return b < 0 || (a >= 0 && a < b) ? first : second;
    }
}
