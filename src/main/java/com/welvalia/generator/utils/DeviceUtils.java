/*
 * Derives a short device identifier by hashing the Android ID together with the build model,
 * manufacturer and brand. generateDeviceHash builds the input and generateSHA256 hashes it. If
 * either step fails, generateFallbackDeviceHash produces a time-based hash instead.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 设备工具类
 *
 * 功能：
 * - 获取设备指纹
 * - 生成稳定的设备标识
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * 获取设备哈希
     *
     * 生成方式：
     * 1. 优先使用 Android ID（关键指标）
     * 2. 结合设备型号、厂商等信息
     * 3. 使用SHA-256哈希
     *
     * @param context Context
     * @return 设备哈希（SHA-256 前8字节的十六进制）
     */
    public static String generateDeviceHash(Context context) {
        // A null Android ID becomes the text unknown, and the four parts are concatenated without
        // separators before hashing.
        try {
            // 1. 获取 Android ID（关键指标）
            String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );

            // 2. 获取设备信息
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;

            // 3. 组合信息
            String combined = (androidId != null ? androidId : "unknown")
                + model + manufacturer + brand;

            // 4. 生成SHA-256哈希
            return generateSHA256(combined);

        } catch (Exception e) {
            Log.e(TAG, "生成设备哈希失败: " + e.getMessage());
            // 失败时使用设备信息和当前时间作为回退
            return generateFallbackDeviceHash();
        }
    }

    /**
     * 生成SHA-256哈希（只取前8字节）
     */
    private static String generateSHA256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();
            // Only the first 8 of the 32 digest bytes are kept, each written as two lowercase hex
            // digits, so the result has 16 characters. For example, byte 0x0A becomes "0a" via the
            // padding below, and byte -1 is masked to 255 and becomes "ff".
            for (int i = 0; i < Math.min(8, hashBytes.length); i++) {
                String hex = Integer.toHexString(0xff & hashBytes[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (Exception e) {
            Log.e(TAG, "生成SHA256失败: " + e.getMessage());
            return generateFallbackDeviceHash();
        }
    }

    /**
     * 生成回退设备哈希（生成设备哈希失败时使用）
     */
    private static String generateFallbackDeviceHash() {
        // The current time in milliseconds is part of the input, so this result depends on when it
        // is called. toHexString of the int hash gives 1 to 8 hex digits, and always 8 for a
        // negative hash.
        String fallback = Build.MODEL + Build.MANUFACTURER + Build.BRAND + System.currentTimeMillis();
        return Integer.toHexString(fallback.hashCode());
    }
}
