/*
 * Drives RegisterActivity from the launcher's register link. One test feeds inputs that each break
 * one rule and expects that rule's toast. The other registers a new name and expects a return to
 * the launcher, then expects the server's refusal when the same name is registered again.
 */
package com.beltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltanex.activity.LoginActivity;
import com.beltanex.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// register
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Each test gets a fresh application, so nobody is logged in and the launcher stays open for
     * its register link.
     */
    private RegisterActivity openRegister() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_link).performClick();
        return TestApp.startNext(login, RegisterActivity.class).get();
    }

    private void fill(RegisterActivity register, String username, String password,
            String password2, String phone) {
        TestApp.type(register, R.id.username, username);
        TestApp.type(register, R.id.password, password);
        TestApp.type(register, R.id.password2, password2);
        TestApp.type(register, R.id.phone, phone);
        register.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void eachRuleShowsItsToast() {
        RegisterActivity register = openRegister();
        // Rows are username, password, repeated password, phone and the expected toast, and the
        // checks run in a fixed order: a row with an empty password but a filled repeat gets the
        // empty-password toast, not the mismatch one. Usernames of 2 and 21 characters, a
        // 5-character password, a 10-digit phone and a phone with a letter are each refused.
        String[][] cases = {
            {"", "secret1", "secret1", "13800000000", "请输入帐号"},
            {"abc", "", "secret1", "13800000000", "请输入密码"},
            {"abc", "secret1", "secret1", "", "请输入手机号码，方便其他用户联系您"},
            {"ab", "secret1", "secret1", "13800000000", "帐号的长度应该在3-20位之间"},
            {"abcdefghijklmnopqrstu", "secret1", "secret1", "13800000000", "帐号的长度应该在3-20位之间"},
            {"abc", "12345", "12345", "13800000000", "密码最短为6位"},
            {"abc", "secret1", "secret2", "13800000000", "两次输入的密码不一样"},
            {"abc", "secret1", "secret1", "1380000000", "手机号码的格式不正确"},
            {"abc", "secret1", "secret1", "1380000000a", "手机号码的格式不正确"},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3]);
            // The message names the row, so a failure shows which case broke.
            assertEquals(c[0] + "/" + c[1] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
        }
        register.findViewById(R.id.back_button).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void aNewAccountGoesBackToLoginAndATakenOneShowsTheServersMessage() throws Exception {
        String name = TestApp.newName("reg");
        final RegisterActivity register = openRegister();
        fill(register, name, "secret1", "secret1", "13800000002");
        TestApp.waitFor(register::isFinishing);
        TestApp.startNext(register, LoginActivity.class);

        final RegisterActivity again = openRegister();
        fill(again, name, "secret1", "secret1", "13800000002");
        TestApp.waitFor(() -> "该帐号已被注册".equals(ShadowToast.getTextOfLatestToast()));
    }
}
