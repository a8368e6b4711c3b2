/*
 * Encrypts and decrypts whole files with AES-CBC, using a key derived from a password by PBKDF2.
 * encryptFile writes the 4-byte magic, then a random salt and IV, then streams the ciphertext.
 * decryptFile reads these back in the same order and derives the same key before decrypting.
 * isEncryptedFile looks only at the magic bytes.
 */
package app.ui2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 安全的文件加解密：AES-256-CBC + PBKDF2 随机盐 + 随机 IV
 * 文件格式: [MAGIC:4 'NENC'] [SALT:16] [IV:16] [AES-CBC Ciphertext]
 */
public final class FileCrypto {
    public static final byte[] MAGIC_HEADER = "NENC".getBytes(StandardCharsets.UTF_8);
    
    /**
     * 加密文件内容并写入目标文件
     * 明文 → [NENC][salt][iv][AES-CBC ciphertext]
     */
    public static void encryptFile(File file, File destFile, String password)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        
        // A fresh salt and IV on each call mean the same file and password give different output
        // every time. Both are stored in the header so decryption can rebuild the key and cipher.
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);

        SecretKeySpec key = deriveKey(password, salt);

        // Output size is 36 header bytes plus the plaintext padded up to a multiple of 16. A
        // 10-byte file becomes 52 bytes, and a 16-byte file becomes 68, because PKCS5 adds a whole
        // block when the length is already aligned.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        try (FileInputStream fis = new FileInputStream(file);
             FileOutputStream fos = new FileOutputStream(destFile)) {
             
            // Write Header
            fos.write(MAGIC_HEADER);
            // The header order here must match the order decryptFile reads it in: magic, then
            // salt, then IV.
            fos.write(salt);
            fos.write(iv);

            // Write Ciphertext
            try (CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
                // Closing the CipherOutputStream when this block ends writes the final padded
                // block, and that close also closes fos.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    cos.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * 解密文件内容
     * [NENC][salt][iv][ciphertext] → 明文
     */
    public static void decryptFile(File file, File destFile, String password)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        try (FileInputStream fis = new FileInputStream(file)) {
            // Read Header
            byte[] magic = new byte[MAGIC_HEADER.length];
            // Files whose first four bytes are not the magic are rejected with
            // IllegalArgumentException before any key derivation.
            if (fis.read(magic) != MAGIC_HEADER.length || !Arrays.equals(magic, MAGIC_HEADER)) {
                throw new IllegalArgumentException("Invalid file format or not encrypted");
            }

            byte[] salt = new byte[16];
            if (fis.read(salt) != 16) throw new EOFException("File truncated (salt)");

            byte[] iv = new byte[16];
            if (fis.read(iv) != 16) throw new EOFException("File truncated (iv)");

            // The key can only be derived once the salt has been read, so header parsing has to
            // come before cipher setup.
            SecretKeySpec key = deriveKey(password, salt);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // destFile is opened only after the header checks pass, so a bad header leaves it
            // untouched.
            try (FileOutputStream fos = new FileOutputStream(destFile);
                 CipherInputStream cis = new CipherInputStream(fis, cipher)) {
                 
                // Read Ciphertext
                byte[] buffer = new byte[8192];
                int len;
                while ((len = cis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * 从密码+盐派生 AES-256 密钥
     */
    public static SecretKeySpec deriveKey(String password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output produces the 32-byte AES
        // key. Both callers here pass a 16-byte salt.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(), salt, 10000, 256
        );
        Key tmp = factory.generateSecret(spec);
        return new SecretKeySpec(tmp.getEncoded(), "AES");
    }

    /**
     * 检查文件头判断是否为加密文件
     */
    public static boolean isEncryptedFile(File f) {
        // Returns false for a null file, a missing file, a file shorter than the magic, or any
        // IOException while reading.
        if (f != null && f.exists() && f.length() >= MAGIC_HEADER.length) {
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] header = new byte[MAGIC_HEADER.length];
                if (fis.read(header) == MAGIC_HEADER.length) {
                    return Arrays.equals(header, MAGIC_HEADER);
                }
            } catch (IOException ignored) {}
        }
        return false;
    }
}
