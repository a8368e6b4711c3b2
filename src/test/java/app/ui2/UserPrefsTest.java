/*
 * isMember reads both a user info wrapped in "data" and a flat one. An expired flag turns a member
 * into a non-member, and clearSession drops the user info so isMember is false and getUserInfo
 * returns null.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {
    @Test
    public void membershipReadsWrappedAndFlatUserInfoAndExpiry() throws Exception {
        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        // isMember true together with isMemberExpired true gives false: the expiry flag wins.
        prefs.setUserInfo(new JSONObject("{\"data\":{\"isMember\":true,\"isMemberExpired\":true}}"));
        assertFalse(prefs.isMember());
        prefs.setUserInfo(new JSONObject("{\"isMember\":true}"));
        assertTrue(prefs.isMember());
        prefs.clearSession();
        assertFalse(prefs.isMember());
        assertEquals(null, prefs.getUserInfo());
    }
}
