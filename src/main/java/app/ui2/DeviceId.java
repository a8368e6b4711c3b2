/*
 * Builds a short device identifier by hashing the ANDROID_ID together with model, manufacturer and
 * brand. If the lookup or hashing throws, it falls back to a time-based hashCode instead.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * 设备标识符工具类
 */
public final class DeviceId {
    /**
     * 获取设备标识：SHA-256 哈希前 8 字节的十六进制串。
     */
    public static String deviceId(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is replaced by "unknown" so the hash input still carries the build
            // fields.
            if (androidId == null) androidId = "unknown";
            return sha256Prefix(androidId + Build.MODEL + Build.MANUFACTURER + Build.BRAND);
        } catch (Exception e) {
            return fallbackId();
        }
    }

    public static String fallbackId() {
        // Adding the current time means each call returns a different value. The result is at most
        // 8 hex characters, taken from a 32-bit hashCode.
        String raw = Build.MODEL + Build.MANUFACTURER + Build.BRAND + System.currentTimeMillis();
        return Integer.toHexString(raw.hashCode());
    }

    public static String sha256Prefix(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps the first 8 digest bytes, giving 16 hex characters. A byte such as 0x0a comes
            // out as "a" and is padded to "0a", so every byte takes two characters.
            for (int i = 0; i < Math.min(8, hash.length); i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return fallbackId();
        }
    }
}
