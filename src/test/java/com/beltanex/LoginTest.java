/*
 * Checks login end to end against the test server. An account is first created directly over HTTP.
 * LoginActivity is then driven through an empty password, a wrong one and the right one, and a
 * second launch finds the user still logged in.
 */
package com.beltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.beltanex.activity.LoginActivity;
import com.beltanex.activity.MainActivity;
import com.beltanex.app.BeltanexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// log in
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emptyAndWrongPasswordsAreRefusedAndTheRightOneOpensMain() throws Exception {
        String name = TestApp.newName("login");
        TestApp.register(name, "13800000001");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApp.type(login, R.id.username, name);
        login.findViewById(R.id.login_button).performClick();
        // Asserted without waiting, because the empty-password check answers before any reply is
        // needed.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        TestApp.type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.login_button).performClick();
        // The wrong-password toast comes only after the server's reply, so the test runs the main
        // looper until it appears.
        TestApp.waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        TestApp.login(name, "secret1");
        BeltanexApp app = (BeltanexApp) RuntimeEnvironment.getApplication();
        assertNotEquals(0, app.getUserId());

        // already logged in: the launcher goes straight to the main screen
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The application object persists within the test, so the stored user id makes the new
        // launcher finish itself.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
