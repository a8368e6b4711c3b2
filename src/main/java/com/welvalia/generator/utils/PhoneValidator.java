/*
 * Checks a phone number against one precompiled rule after trimming surrounding whitespace: 11
 * digits, a leading 1, and a second digit from 3 to 9. getValidationError checks the same rules
 * one step at a time to name the first one broken.
 */
package com.welvalia.generator.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号验证工具类
 * 验证规则：11位数字，第一位为1
 */
public class PhoneValidator {
    
    /**
     * 手机号正则表达式
     * 规则：以1开头，第二位是3-9，总共11位数字
     */
    private static final String PHONE_REGEX = "^1[3-9]\\d{9}$";
    
    /**
     * 编译正则表达式
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(PHONE_REGEX);
    
    /**
     * 验证手机号是否有效
     * @param phone 待验证的手机号
     * @return true表示有效，false表示无效
     */
    public static boolean isValid(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        
        // Trimming first means " 13812345678 " passes, and validateAndFormat returns the trimmed
        // form.
        String trimmedPhone = phone.trim();
        Matcher matcher = PHONE_PATTERN.matcher(trimmedPhone);
        return matcher.matches();
    }
    
    /**
     * 验证并格式化手机号
     * @param phone 待验证的手机号
     * @return 如果有效返回处理后的手机号，无效返回null
     */
    public static String validateAndFormat(String phone) {
        if (isValid(phone)) {
            return phone.trim();
        }
        return null;
    }
    
    /**
     * 获取验证失败的原因
     * @param phone 待验证的手机号
     * @return 错误原因描述
     */
    public static String getValidationError(String phone) {
        // Checks run in a fixed order, so "12345678901" fails on the second digit and
        // "1381234567a" reaches the all-digits check. Input that passes isValid gets through every
        // check and falls to the generic message.
        if (phone == null || phone.trim().isEmpty()) {
            return "手机号不能为空";
        }
        
        String trimmedPhone = phone.trim();
        
        if (trimmedPhone.length() != 11) {
            return "手机号必须是11位数字";
        }
        
        if (!trimmedPhone.startsWith("1")) {
            return "手机号必须以1开头";
        }
        
        // 检查第二位是否是3-9
        char secondDigit = trimmedPhone.charAt(1);
        if (secondDigit < '3' || secondDigit > '9') {
            return "手机号第二位必须是3-9之间的数字";
        }
        
        // 检查是否全部为数字
        if (!trimmedPhone.matches("\\d+")) {
            return "手机号必须全部为数字";
        }
        
        return "手机号格式不正确";
    }
}
