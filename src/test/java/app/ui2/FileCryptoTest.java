/*
 * Encrypts a byte string with FileCrypto under a password and checks that isEncryptedFile accepts
 * the output and rejects the input. It then decrypts the output back byte for byte. A second test
 * checks that a wrong password never yields the original bytes and that decrypting a plain file is
 * refused.
 */
package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCryptoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is 58 bytes in UTF-8, so a 16-byte block cipher needs several blocks plus a padded
     * final one.
     */
    private final byte[] plain = "小说备份 zip bytes, long enough to span two AES blocks".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptedBackupDecryptsWithItsPassword() throws Exception {
        File source = folder.newFile();
        Files.write(source.toPath(), plain);
        File encrypted = folder.newFile();
        FileCrypto.encryptFile(source, encrypted, "秘密123");

        assertTrue(FileCrypto.isEncryptedFile(encrypted));
        assertFalse(FileCrypto.isEncryptedFile(source));
        File restored = folder.newFile();
        FileCrypto.decryptFile(encrypted, restored, "秘密123");
        assertArrayEquals(plain, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void wrongPasswordNeverGivesThePlainTextAndPlainFilesAreRefused() throws Exception {
        File source = folder.newFile();
        Files.write(source.toPath(), plain);
        File encrypted = folder.newFile();
        FileCrypto.encryptFile(source, encrypted, "right");
        File restored = folder.newFile();
        // Either outcome passes: decryption may finish with other bytes or throw IOException; the
        // test fails only if the original bytes come back.
        try {
            FileCrypto.decryptFile(encrypted, restored, "wrong");
            assertFalse(Arrays.equals(plain, Files.readAllBytes(restored.toPath())));
        } catch (IOException expected) {
            // A bad padding block ends the stream with an error.
        }
        try {
            // isEncryptedFile rejected this file above, so decryptFile must throw
            // IllegalArgumentException; fail() is reached only if it returns.
            FileCrypto.decryptFile(source, restored, "right");
            fail("a plain file was decrypted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
