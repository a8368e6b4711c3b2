/*
 * isValidPhone ignores surrounding blanks. getPhoneError reports the first rule a number breaks,
 * tried in this order: empty, eleven characters, a leading 1, a second digit from 3 to 9, then all
 * digits.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneValidatorTest {
    @Test
    public void firstBrokenRuleIsReported() {
        assertTrue(PhoneValidator.isValidPhone(" 13812345678 "));
        assertFalse(PhoneValidator.isValidPhone("12812345678"));
        assertEquals("手机号不能为空", PhoneValidator.getPhoneError("  "));
        assertEquals("手机号必须是11位数字", PhoneValidator.getPhoneError("1381234567"));
        assertEquals("手机号必须以1开头", PhoneValidator.getPhoneError("23812345678"));
        assertEquals("手机号第二位必须是3-9之间的数字", PhoneValidator.getPhoneError("12812345678"));
        // This passes the length, first-digit and second-digit checks, so only the all-digits rule
        // reports it.
        assertEquals("手机号必须全部为数字", PhoneValidator.getPhoneError("1381234567a"));
    }
}
