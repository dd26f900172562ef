package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.Backend;

public class GroupTest extends AppTestBase {

    private GMainActivity groupHome() {
        return loginAndOpen("li", "li123", GMainActivity.class);
    }

    /**
     * Returns the controller rather than the activity so that a test can replay the lifecycle of
     * the list screen. The wait for ten rows keeps callers from reading a list that is still being
     * downloaded.
     */
    private ActivityController<GCallListActivity> groupCallList() {
        GMainActivity home = groupHome();
        row(home, R.id.recycler_view_gmain_projectlist, 0, R.id.btn_gmain_startproject).performClick();
        ActivityController<GCallListActivity> controller = Robolectric.buildActivity(GCallListActivity.class, next(home)).setup();
        app.setCallType("直呼");
        waitFor(() -> rows(controller.get(), R.id.recycler_view) == 10);
        return controller;
    }


    @Test
    public void groupHomeShowsGroupProjectsAndMenu() {
        GMainActivity home = groupHome();
        // The greeting is filled in only once the reply arrives, so the test waits for its group
        // prefix before comparing the whole line.
        waitFor(() -> text(home, R.id.tv_gmain_message).startsWith("电销一组"));
        assertEquals("电销一组|li，你好。本周每人外呼200个", text(home, R.id.tv_gmain_message));
        assertEquals("团队项目", ((android.widget.TextView) row(home, R.id.recycler_view_gmain_projectlist, 0, R.id.tv_gmain_name)).getText().toString());
        home.findViewById(R.id.btn_gmain_setting).performClick();
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_main_setting, 0);
        assertEquals(SettingsActivity.class.getName(), next(home).getComponent().getClassName());
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_main_callhelp, 0);
        // The help page URL carries the current user token as a query parameter.
        assertEquals("http://localhost:18080/index/webview/contact?token=" + app.getUserToken(), next(home).getStringExtra("url"));
        row(home, R.id.recycler_view_gmain_projectlist, 0, R.id.btn_gmain_startproject).performClick();
        assertEquals(GCallListActivity.class.getName(), next(home).getComponent().getClassName());
        // Starting the first project also stores its id, "4", as the current project.
        assertEquals("4", app.getProjectId());
    }

    @Test
    public void autoCallGoesThroughTheListAndDownloadsMoreRows() {
        ActivityController<GCallListActivity> controller = groupCallList();
        GCallListActivity list = controller.get();
        // The counts line must match the backend's numbers exactly before auto-call starts.
        waitFor(() -> text(list, R.id.tv_message).equals("团队项目：数据总量15,已呼1,待呼12，意向2"));
        list.findViewById(R.id.btn_calllist_autocall).performClick();
        // Each round must dial the next entry of this array, so a skipped or repeated number fails
        // the assertion at the top of the following round.
        String[] expected = {"13600000001", "13600000002", "13600000003", "13600000116", "13600000117", "13600000118",
                "13600000119", "13600000120", "13600000121", "13600000122", "13600000123", "13600000124"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("tel:" + expected[i], next(list).getDataString());
            // Pausing, stopping, restarting and resuming the list stands in for the dialer taking
            // the screen and handing it back. After that the test expects the mark screen to have
            // been started.
            controller.pause().stop().restart().resume();
            GMarkPhoneActivity mark = open(list, GMarkPhoneActivity.class);
            // Only the first call gets the wantto box ticked.
            if (i == 0) mark.findViewById(R.id.cbx_gmark_wantto).performClick();
            // The last round presses Close instead of Next. The later check that strAutoCallStatus
            // is "off" depends on this.
            mark.findViewById(i == expected.length - 1 ? R.id.btn_gmark_close : R.id.btn_gmark_next).performClick();
            controller.pause().stop().restart().resume();
            // the countdown of the screen closed by hand must not press Next for the new call
            if (i == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            // After the tenth mark the ten rows are used up. The wait holds until the list shows
            // two newly downloaded rows and the next dial has been started, so that the round for
            // index 10 reads that dial.
            if (i == 9) waitFor(() -> rows(list, R.id.recycler_view) == 2 && shadowOf(list).peekNextStartedActivity() != null);
        }
        // Marks reach the backend without blocking the test, so it waits for phones 10 and 24 to
        // reach statuses "7" and "2".
        waitFor(() -> "7".equals(Backend.phone("10").phone_status) && "2".equals(Backend.phone("24").phone_status));
        assertEquals("off", GCallListActivity.strAutoCallStatus);
        list.findViewById(R.id.btn_calllist_needcall).performClick();
        // With every number called, the to-call filter comes back empty and the info line says the
        // project data is used up.
        waitFor(() -> rows(list, R.id.recycler_view) == 0);
        assertEquals("项目数据已用完", text(list, R.id.tv_calllist_info));
    }

    @Test
    public void listsDialMarkAndMenuThroughTheGroupApi() {
        GCallListActivity list = groupCallList().get();
        // Mark on a row dials its number at once, and the backend then records status "2" for
        // phone 10.
        row(list, R.id.recycler_view, 0, R.id.btn_mark).performClick();
        assertEquals("tel:13600000001", next(list).getDataString());
        waitFor(() -> "2".equals(Backend.phone("10").phone_status));
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        GMarkPhoneActivity mark = open(list, GMarkPhoneActivity.class);
        assertEquals("13600000001编辑标记中", text(mark, R.id.tv_gmark_TopTips));
        assertEquals("今天已呼1个，最近1小时1个，30分钟1个", text(mark, R.id.tv_gmark_ButtonTips));
        // SMS: an empty text is refused, a long one goes out in parts
        mark.findViewById(R.id.btn_gmark_sendsms).performClick();
        ((EditText) mark.findViewById(R.id.edit_gmark_smsinfo)).setText("");
        mark.findViewById(R.id.btn_gmark_sendsms).performClick();
        assertEquals("短信内容为空", ShadowToast.getTextOfLatestToast());
        // Nothing was sent for the empty text, so the shadow SmsManager still holds no multipart
        // message.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // The text is made long enough to need more than one SMS part. Joining the parts must give
        // back the exact text, so no character is lost at a split.
        String sms = "您好，我是电销一组的小李，" + "团队项目的资料已经整理好，方便时加微信详细聊，".repeat(4);
        ((EditText) mark.findViewById(R.id.edit_gmark_smsinfo)).setText(sms);
        mark.findViewById(R.id.btn_gmark_sendsms).performClick();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13600000001", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        assertEquals(sms, String.join("", sent.getParts()));

        mark.findViewById(R.id.cbx_gmark_addwechat).performClick();
        ((EditText) mark.findViewById(R.id.edit_gmark_markinfo)).setText("备注晚上再聊");
        // Close saves the mark. The backend then holds status "7", the exact remark asserted below
        // built from the ticked box and the typed text, and a talk time of "0".
        mark.findViewById(R.id.btn_gmark_close).performClick();
        waitFor(() -> "7".equals(Backend.phone("10").phone_status));
        assertEquals("可加微信|晚上再聊", Backend.phone("10").remark);
        assertEquals("0", Backend.phone("10").talk_time);

        // the countdown of a mark screen left with Back must not press Next
        GCallListActivity.strAutoCallStatus = "marking";
        row(list, R.id.recycler_view, 1, R.id.btn_detail).performClick();
        ActivityController<GMarkPhoneActivity> left = Robolectric.buildActivity(GMarkPhoneActivity.class, next(list)).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Idling 21 seconds of main-looper time lets any pending countdown fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("marking", GCallListActivity.strAutoCallStatus);
        GCallListActivity.strAutoCallStatus = "off";

        list.findViewById(R.id.btn_calllist_called).performClick();
        waitFor(() -> rows(list, R.id.recycler_view) == 1);
        row(list, R.id.recycler_view, 0, 0).performClick();
        assertTrue(text(list, R.id.tv_calllist_info).startsWith("号码：13600000006|称呼：褚先生|信息：\r\n加入时间：2026-12-05 08:01:00|已呼"));

        list.findViewById(R.id.btn_calllist_popup).performClick();
        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_change_to_need_call, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moving the called row back to the to-call list refills the list to ten rows, and the
        // counts drop to 0 called.
        waitFor(() -> rows(list, R.id.recycler_view) == 10 && text(list, R.id.tv_message).equals("团队项目：数据总量15,已呼0,待呼12，意向3"));
        // Phone 15's record on the backend is reset to status "0".
        assertEquals("0", Backend.phone("15").phone_status);

        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_wantto_address_book, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Contacts are read back as alternating name and number, six entries for three people.
        // Each name gets an "A" in front, and the number stands in for a missing name, as
        // 13600000005 shows.
        assertEquals(List.of("A郑先生", "13600000001", "A陈先生", "13600000004", "A13600000005", "13600000005"),
                CallListTest.waitForContacts(list, 6));
        // strMenuDoing is back to "none" once the address-book job has finished.
        assertEquals("none", GCallListActivity.strMenuDoing);
        list.findViewById(R.id.btn_calllist_mark).performClick();
        waitFor(() -> rows(list, R.id.recycler_view) == 3);

        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_type, 0);
        // Item 3 of the call-type dialog is "双卡". It is saved under "calltype" in LoginInfo and
        // turns dual-SIM on in the app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("双卡", list.getSharedPreferences("LoginInfo", 0).getString("calltype", ""));
        assertTrue(app.getDualSim());

        // logged in elsewhere: the server refuses the mark, and the screen says so
        Backend.state.users.get(1).token = "elsewhere";
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        open(list, GMarkPhoneActivity.class).findViewById(R.id.btn_gmark_close).performClick();
        // The rejected upload shows as a toast naming the number.
        waitFor(() -> "13600000001标记上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
