/*
 * Checks trimmed phone strings against an 11-digit pattern that starts with 1 and has a second
 * digit from 3 to 9. It also explains a failure by testing length, first digit, second digit and
 * digits-only, in that order.
 */
package app.ui2;

import java.util.regex.Pattern;

/**
 * 手机号验证工具类
 */
public final class PhoneValidator {
    
    // 手机号正则表达式
    public static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    
    /**
     * 验证手机号是否合法
     * 
     * @param phone 待验证的手机号
     * @return 如果手机号合法返回true，否则返回false
     */
    public static boolean isValidPhone(String phone) {
        // Null, empty and whitespace-only input are rejected before the pattern runs.
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        
        String trimmedPhone = phone.trim();
        // matches() requires the whole string to fit, e.g. "13000000000" passes and "12000000000"
        // fails on the second digit.
        return PHONE_PATTERN.matcher(trimmedPhone).matches();
    }
    
    /**
     * 获取手机号验证错误信息
     * 
     * @param phone 待验证的手机号
     * @return 具体错误信息
     */
    public static String getPhoneError(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return "手机号不能为空";
        }
        
        String trimmedPhone = phone.trim();
        
        // The first failing check wins, e.g. " 1200000000 " trims to 10 characters and reports
        // length, not the second digit.
        if (trimmedPhone.length() != 11) {
            return "手机号必须是11位数字";
        }
        
        if (!trimmedPhone.startsWith("1")) {
            return "手机号必须以1开头";
        }
        
        // Index 1 exists because the length is already known to be 11.
        char secondChar = trimmedPhone.charAt(1);
        if (secondChar < '3' || secondChar > '9') {
            return "手机号第二位必须是3-9之间的数字";
        }
        
        // E.g. "13a00000000" passes length, first and second digit, and fails here.
        if (!trimmedPhone.matches("\\d+")) {
            return "手机号必须全部为数字";
        }
        
        return "手机号格式不正确";
    }
}
