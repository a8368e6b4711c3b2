package app.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Backup archive and text helpers. Archive entries are paths relative to the novels folder, so the
 * first segment of each entry is a novel name. The text helpers count words and characters and read
 * the narrative perspective and target channel from a setting.
 */
public final class BackupIo {

    public interface ProgressListener {
        void updateProgress(int progress);
    }

    /** Zips every file under dir into zip and returns the number of files written. */
    public static int zipFolder(File dir, File zip, ProgressListener listener) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        collectFiles(dir, files);
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                out.putNextEntry(new ZipEntry(file.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/')));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
                if (listener != null) listener.updateProgress((i + 1) * 100 / files.size());
            }
        }
        return files.size();
    }

    static void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectFiles(child, files);
            else files.add(child);
        }
    }

    /** The novel names in a backup: the distinct top-level folders, in archive order. */
    public static ArrayList<String> readBackups(File zip) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                int slash = name.indexOf('/');
                if (slash > 0 && !names.contains(name.substring(0, slash))) names.add(name.substring(0, slash));
            }
        }
        return names;
    }

    /** Extracts the whole backup into baseDir, overwriting files of the same name. */
    public static void restore(File zip, File baseDir, ProgressListener listener) throws IOException {
        writeBackup(zip, baseDir, null, listener);
    }

    /** Extracts only the entries of the given novels; null names extracts everything. */
    public static void writeBackup(File zip, File baseDir, List<String> names, ProgressListener listener) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            int total = zipFile.size();
            int done = 0;
            String root = baseDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                int slash = name.indexOf('/');
                if (names == null || (slash > 0 && names.contains(name.substring(0, slash)))) {
                    File target = new File(baseDir, name);
                    if (!target.getCanonicalPath().startsWith(root)) {
                        // entries that resolve outside baseDir are not extracted
                    } else if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                            copy(in, out);
                        }
                    }
                }
                done++;
                if (listener != null) listener.updateProgress(done * 100 / total);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /** The MD5 of the file as lowercase hex. */
    public static String computeChecksum(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) md5.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String readContent(File file) throws IOException {
        return computeChecksum(file);
    }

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

    public static int countChars(String text) {
        return countCharacters(text);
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
