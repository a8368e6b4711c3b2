package app.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File and text helpers of the backup and generation code.
 */
public final class BackupIo {

    /** Characters of the text without whitespace; null counts 0. */
    public static int countChars(String text) {
        return text == null ? 0 : text.replaceAll("\\s", "").length();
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

    /** "第一人称" when the setting's 叙事视角 section names it, else "第三人称". */
    public static String detectPerspective(String setting) {
        int at = setting == null ? -1 : setting.indexOf("叙事视角");
        if (at >= 0 && setting.substring(at, Math.min(setting.length(), at + 40)).contains("第一人称")) {
            return "第一人称";
        }
        return "第三人称";
    }
}
