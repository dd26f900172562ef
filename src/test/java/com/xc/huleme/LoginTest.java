package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void emptyFieldIsRefusedWithoutRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户名和密码", text(login, R.id.tv_login_message));
        // No started activity shows the refusal happened on the spot, with no screen change.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersAnswer() {
        LoginActivity login = login("zhang", "wrong");
        assertEquals("密码错误", text(login, R.id.tv_login_message));
        assertNull(app.getId());
        // An unknown user gets its own message, not the wrong-password one.
        assertEquals("用户不存在", text(login("nobody", "x"), R.id.tv_login_message));
    }

    @Test
    public void rightPasswordFillsUserInfoAndOpensHome() {
        LoginActivity login = login("zhang", "zhang123");
        Intent next = next(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", app.getId());
        assertEquals("zhang", app.getUserName());
        assertEquals("小张", app.getNickName());
        assertEquals(1, app.getUserLevel());
        assertEquals("0", app.getGroup_id());
        // Only the token's length, 32, is fixed, so the test checks that and then that the same
        // value was saved in LoginInfo.
        assertEquals(32, app.getUserToken().length());
        assertEquals("双卡", app.getCallType());
        assertEquals(20, app.getCallTimeSlot());
        assertEquals(app.getUserToken(), login.getSharedPreferences("LoginInfo", 0).getString("userToken", ""));
        assertEquals("zhang", login.getSharedPreferences("LoginInfo", 0).getString("username", ""));
        assertEquals(true, login.isFinishing());
    }

    @Test
    public void groupUserOpensGroupHome() {
        Intent next = next(login("li", "li123"));
        assertEquals(GMainActivity.class.getName(), next.getComponent().getClassName());
        // Here group_id is "1" and the home is GMainActivity, where zhang's "0" led to
        // MainActivity.
        assertEquals("1", app.getGroup_id());
    }
}
