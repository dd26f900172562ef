/*
 * Drives the call list of the user's own first project against the test backend: the counts and
 * filter buttons, single dials in each dial mode, auto call through the mark screen, the mark
 * screen's status and remark rules, the call volume warning, the sponsor page for free users, SMS
 * after a call and the list's menu. Each test logs in as the same user, starts the project from
 * the home screen, and checks both what the screens show or start and what the backend stored.
 */
package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;

public class CallListTest extends AppTestBase {

    /** Logs in, starts the first project and waits for its counts and pending rows. */
    private ActivityController<CallListActivity> callList(String callType) {
        // This user has no group, so the login opens the plain home screen.
        MainActivity home = loginAndOpen("zhang", "zhang123", MainActivity.class);
        row(home, R.id.recycler_view_projectlist, 0, R.id.btn_startproject).performClick();
        ActivityController<CallListActivity> controller = Robolectric.buildActivity(CallListActivity.class, next(home)).setup();
        // Set after login, so it replaces the call type the login loaded from LoginInfo.
        app.setCallType(callType);
        CallListActivity list = controller.get();
        // The project has 3 pending rows, and the message fills only once the counts arrive, so
        // both are awaited.
        waitFor(() -> rows(list, R.id.recycler_view) == 3 && text(list, R.id.tv_message).length() > 0);
        return controller;
    }

    private static View dialButton(CallListActivity list, int position) {
        return row(list, R.id.recycler_view, position, R.id.btn_mark);
    }

    /** The user comes back from the dialer (or from the mark screen). */
    private static void comeBack(ActivityController<CallListActivity> controller) {
        // These lifecycle steps are what returning to the list triggers; the list screen moves
        // auto calling on from them.
        controller.pause().stop().restart().resume();
    }


    @Test
    public void countsPendingListButtonsAndRowDetails() {
        CallListActivity list = callList("直呼").get();
        // 7 numbers in all, of which 1 called, 3 pending and 2 with intent.
        assertEquals("楼盘回访：数据总量7,已呼1,待呼3，意向2", text(list, R.id.tv_message));
        list.findViewById(R.id.btn_calllist_called).performClick();
        waitFor(() -> rows(list, R.id.recycler_view) == 1);
        // Auto call is disabled on the called list and enabled again on the pending list below.
        assertFalse(list.findViewById(R.id.btn_calllist_autocall).isEnabled());
        list.findViewById(R.id.btn_calllist_mark).performClick();
        waitFor(() -> rows(list, R.id.recycler_view) == 2);
        // Position 0 of the intent list is 13800000004; tapping the row writes its details into
        // tv_calllist_info.
        row(list, R.id.recycler_view, 0, 0).performClick();
        assertEquals("号码：13800000004|称呼：赵总|信息：要资料\r\n加入时间：2026-11-02 09:31:00|有意向|呼叫时间：2026-11-10 10:00:00",
                text(list, R.id.tv_calllist_info));
        list.findViewById(R.id.btn_calllist_needcall).performClick();
        waitFor(() -> rows(list, R.id.recycler_view) == 3);
        assertTrue(list.findViewById(R.id.btn_calllist_autocall).isEnabled());
    }

    @Test
    public void dialOneNumberSendsStatusTwoAndLogsTheCall() {
        CallListActivity list = callList("直呼").get();
        // Row 1 is 13800000002, and 直呼 places the call at once with ACTION_CALL.
        dialButton(list, 1).performClick();
        Intent call = next(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        // The dial itself reports status 2, dialed but not marked, to the server.
        waitFor(() -> Backend.phone("2").phone_status.equals("2"));
        assertEquals("○", ((TextView) row(list, R.id.recycler_view, 1, R.id.tv_status)).getText().toString());
        // One dial counts once in UserInfo and once in the local call log for today.
        assertEquals(1, app.getCallCount());
        DbHelper log = new DbHelper(list);
        assertEquals(1, log.CallLogCountSelect(""));
        log.close();
    }

    @Test
    public void dialModesRotateHeduohaoAndSimSlots() throws Exception {
        // 云总机 only opens the dialer with ACTION_DIAL and leaves placing the call to the user.
        CallListActivity list = callList("云总机").get();
        dialButton(list, 0).performClick();
        Intent call = next(list);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());

        // The rotation counter is static and outlives the screen, so it is reset to make the
        // sequence below fixed.
        setStatic("intHeDuoHaoNo", 1);
        app.setCallType("和多号");
        app.setHeduohaoNumber("3");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            dialButton(list, 0).performClick();
            numbers.add(next(list).getDataString());
        }
        // With 3 numbers and the counter at 1, the index advances before each dial and wraps after
        // 3, giving 2, 3, 1, 2, each put between the prefix 12583 and the number.
        assertEquals(List.of("tel:12583213800000001", "tel:12583313800000001", "tel:12583113800000001", "tel:12583213800000001"), numbers);

        // The SIM counter is static as well and is reset for the same reason.
        setStatic("intSimNo", 0);
        app.setCallType("双卡");
        dialButton(list, 0).performClick();
        // With dual SIM switched off in the settings, 双卡 sends no slot extra.
        assertFalse(next(list).hasExtra("simSlot"));
        app.setDualSim(true);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            dialButton(list, 0).performClick();
            call = next(list);
            assertEquals("tel:13800000001", call.getDataString());
            slots.add(call.getIntExtra("simSlot", -1));
            assertEquals(slots.get(i).intValue(), call.getIntExtra("com.android.phone.extra.slot", -1));
        }
        // The slot alternates 0, 1, 0 and is sent under both extra names.
        assertEquals(List.of(0, 1, 0), slots);

        app.setCallType("双卡+和多号");
        app.setDualSim(false);
        dialButton(list, 0).performClick();
        call = next(list);
        // The combined mode continues both counters, 和多号 index 3 after 2 and slot 1 after 0, even
        // with dual SIM switched off.
        assertEquals("tel:12583313800000001", call.getDataString());
        assertEquals(1, call.getIntExtra("simSlot", -1));
    }

    /**
     * Writes a private static int of CallListActivity by reflection, because the dial counters are
     * not reachable otherwise.
     */
    private static void setStatic(String name, int value) throws Exception {
        java.lang.reflect.Field field = CallListActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    @Test
    public void autoCallDialsMarksAndMovesOnUntilTheListIsUsedUp() {
        ActivityController<CallListActivity> controller = callList("直呼");
        CallListActivity list = controller.get();
        list.findViewById(R.id.btn_calllist_autocall).performClick();
        // Auto call dials the first pending number at once.
        assertEquals("tel:13800000001", next(list).getDataString());

        comeBack(controller);
        // Returning from the dialer opens the mark screen with a 20 second countdown.
        MarkPhoneActivity mark = open(list, MarkPhoneActivity.class);
        assertEquals("13800000001呼完，20秒后下一个", text(mark, R.id.tv_TopTips));
        // Past 20 seconds the countdown closes the mark screen by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(mark.isFinishing());
        comeBack(controller);
        // Returning then dials the next number, and the unmarked first number is saved with status
        // 2.
        assertEquals("tel:13800000002", next(list).getDataString());
        waitFor(() -> Backend.phone("1").update_time.length() > 2);
        assertEquals("2", Backend.phone("1").phone_status);

        comeBack(controller);
        // Next on the mark screen moves on without waiting for the countdown.
        open(list, MarkPhoneActivity.class).findViewById(R.id.btn_next).performClick();
        comeBack(controller);
        assertEquals("tel:13800000003", next(list).getDataString());
        // the countdown of the screen closed by hand must not press Next for this call
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        comeBack(controller);
        open(list, MarkPhoneActivity.class).findViewById(R.id.btn_next).performClick();
        comeBack(controller);
        // After the third number nothing more is dialed and the message asks for a reload.
        assertNull(next(list));
        assertEquals("3条数据呼叫完毕，请退出再进入获取数据", text(list, R.id.tv_message));
        comeBack(controller);
        // A further return still dials nothing.
        assertNull(next(list));

        // the cursor: -1 used up, then -2 once the reloaded list is empty
        list.findViewById(R.id.btn_calllist_autocall).performClick();
        // Pressing auto call on the used-up list reloads it instead of dialing.
        assertEquals("数据下载，有数据后请再按一次右边按扭开始", text(list, R.id.tv_message));
        waitFor(() -> rows(list, R.id.recycler_view) == 0);
        assertEquals("没有数据", text(list, R.id.tv_calllist_info));
        list.findViewById(R.id.btn_calllist_autocall).performClick();
        assertNull(next(list));
    }

    @Test
    public void closeStopsAutoCall() {
        ActivityController<CallListActivity> controller = callList("直呼");
        CallListActivity list = controller.get();
        list.findViewById(R.id.btn_calllist_autocall).performClick();
        next(list);
        comeBack(controller);
        open(list, MarkPhoneActivity.class).findViewById(R.id.btn_close).performClick();
        comeBack(controller);
        // Close ends auto call: the status goes back to off and nothing more is dialed.
        assertEquals("off", CallListActivity.strAutoCallStatus);
        assertNull(next(list));
    }

    @Test
    public void markScreenSendsResultAndRemarkInEditMode() {
        CallListActivity list = callList("直呼").get();
        dialButton(list, 0).performClick();
        next(list);
        // Opening a row's details after the call opens the mark screen in edit mode, whose close
        // button reads 保存.
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        MarkPhoneActivity mark = open(list, MarkPhoneActivity.class);
        assertEquals("13800000001编辑标记中", text(mark, R.id.tv_TopTips));
        assertEquals("保存", text(mark, R.id.btn_close));
        assertEquals("今天已呼1个，最近1小时1个，30分钟1个", text(mark, R.id.tv_ButtonTips));
        // Intent makes the status 7, and only the text after the 备注 prefix is sent as remark.
        mark.findViewById(R.id.cbx_wantto).performClick();
        ((EditText) mark.findViewById(R.id.edit_markinfo)).setText("备注要报价单");
        mark.findViewById(R.id.btn_close).performClick();
        waitFor(() -> Backend.phone("1").phone_status.equals("7"));
        assertEquals("要报价单", Backend.phone("1").remark);
        // talk_time is sent as "0" in this case.
        assertEquals("0", Backend.phone("1").talk_time);

        // the number is gone from the server, so the save fails and says so
        Backend.state.phones.remove(Backend.phone("2"));
        row(list, R.id.recycler_view, 1, R.id.btn_detail).performClick();
        open(list, MarkPhoneActivity.class).findViewById(R.id.btn_close).performClick();
        waitFor(() -> "13800000002标记保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void markStatusRules() {
        CallListActivity list = callList("直呼").get();
        // Refuse alone gives 3; intent outranks refuse with 7; add WeChat also gives 7 and puts
        // 可加微信| before the remark; nothing checked gives 2. A remark without the 备注 prefix is sent
        // empty, so 好 and 好的 send nothing beyond the WeChat mark.
        assertMark(list, new int[]{R.id.cbx_markphone_refuse}, "", "3", "");
        assertMark(list, new int[]{R.id.cbx_markphone_refuse, R.id.cbx_wantto}, "好", "7", "");
        assertMark(list, new int[]{R.id.cbx_addwechat}, "好的", "7", "可加微信|");
        assertMark(list, new int[]{R.id.cbx_addwechat}, "备注加他", "7", "可加微信|加他");
        assertMark(list, new int[]{}, "备注好", "2", "好");
    }

    private void assertMark(CallListActivity list, int[] checks, String remark, String status, String sent) {
        // Cleared so the wait below sees the time of this save and not of an earlier one.
        Backend.phone("1").update_time = "";
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        MarkPhoneActivity mark = open(list, MarkPhoneActivity.class);
        for (int check : checks) ((CheckBox) mark.findViewById(check)).setChecked(true);
        ((EditText) mark.findViewById(R.id.edit_markinfo)).setText(remark);
        mark.findViewById(R.id.btn_close).performClick();
        waitFor(() -> Backend.phone("1").update_time.length() > 2);
        assertEquals(status, Backend.phone("1").phone_status);
        assertEquals(sent, Backend.phone("1").remark);
    }

    @Test
    public void callVolumeTurnsRedPastTheLimits() {
        CallListActivity list = callList("直呼").get();
        DbHelper log = new DbHelper(list);
        long now = System.currentTimeMillis();
        // 20 calls within the half hour stay below the warning; the 21st turns the tips red.
        for (int i = 0; i < 20; i++) addCall(log, now);
        assertVolumeWarning(list, false);
        addCall(log, now);
        assertVolumeWarning(list, true);
        log.getWritableDatabase().execSQL("DELETE FROM call_log");
        for (int i = 0; i < 20; i++) addCall(log, now);
        // Calls 45 minutes ago count for the hour but not the half hour: 50 in the hour pass, 51
        // turn red.
        for (int i = 0; i < 30; i++) addCall(log, now - 45 * 60000L);
        assertVolumeWarning(list, false);
        addCall(log, now - 45 * 60000L);
        assertVolumeWarning(list, true);
        // A call 2 hours ago counts only for today: 52 today, 51 in the hour, 20 in the half hour.
        addCall(log, now - 2 * 3600000L);
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        // Past a limit the tips use this shorter wording followed by a line break.
        assertTrue(text(open(list, MarkPhoneActivity.class), R.id.tv_ButtonTips).startsWith("今天已呼52,近1小时51,半小时20\n"));
        log.close();
    }

    private static void addCall(DbHelper log, long time) {
        // Writes the row directly so the call time can be set in the past.
        log.getWritableDatabase().execSQL("INSERT INTO call_log (phone, call_time) VALUES (?, ?)", new Object[]{"1", time});
    }

    private static void assertVolumeWarning(CallListActivity list, boolean red) {
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        TextView tips = open(list, MarkPhoneActivity.class).findViewById(R.id.tv_ButtonTips);
        // The red colour and the 超出红线 text go together.
        assertEquals(red, tips.getCurrentTextColor() == Color.RED);
        assertEquals(red, tips.getText().toString().contains("超出红线"));
    }

    @Test
    public void freeUsersAreShownTheSponsorPage() {
        CallListActivity list = callList("直呼").get();
        // At 15 calls the dial still happens, then the sponsor page opens with the user's token,
        // and nothing else starts.
        app.setCallCount(15);
        dialButton(list, 0).performClick();
        assertEquals(Intent.ACTION_CALL, next(list).getAction());
        assertEquals("http://localhost:18080/index/webview/sponsor?token=" + app.getUserToken(), next(list).getStringExtra("url"));
        assertNull(next(list));

        // At 28 calls the mark screen opens the sponsor page itself, and the marking countdown
        // does not close it.
        app.setCallCount(28);
        row(list, R.id.recycler_view, 0, R.id.btn_detail).performClick();
        CallListActivity.strAutoCallStatus = "marking";
        MarkPhoneActivity mark = open(list, MarkPhoneActivity.class);
        assertEquals(WebActivity.class.getName(), next(mark).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(mark.isFinishing());
    }

    @Test
    public void smsAfterCallIsSentAndTheChangedTemplateKept() {
        CallListActivity list = callList("直呼").get();
        // The saved template fills the SMS text; the first press only shows the editor.
        app.setSendSms("您好");
        row(list, R.id.recycler_view, 2, R.id.btn_detail).performClick();
        MarkPhoneActivity mark = open(list, MarkPhoneActivity.class);
        mark.findViewById(R.id.btn_mark_sendsms).performClick();
        EditText sms = mark.findViewById(R.id.edit_mark_smsinfo);
        assertEquals(View.VISIBLE, sms.getVisibility());
        assertEquals("您好", sms.getText().toString());
        String text = "您好，资料已发。" + "楼盘三居室两居室均有现房，欢迎周末来售楼处看房，".repeat(4);
        sms.setText(text);
        // The second press sends the edited text.
        mark.findViewById(R.id.btn_mark_sendsms).performClick();
        // longer than one SMS: sent in parts
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13800000003", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        assertEquals(text, String.join("", sent.getParts()));
        // The edited text replaces the template in LoginInfo.
        assertEquals(text, mark.getSharedPreferences("LoginInfo", 0).getString("sendsms", ""));
        // The button label returns to 短信 after sending.
        assertEquals("短信", text(mark, R.id.btn_mark_sendsms));
    }

    @Test
    public void callListMenu() {
        CallListActivity list = callList("直呼").get();
        String web = "http://localhost:18080/", query = "?token=" + app.getUserToken() + "&user_id=1&projectid=1";
        list.findViewById(R.id.btn_calllist_popup).performClick();
        // Info opens inside the app through WebActivity's url extra, the report in an outside
        // browser with ACTION_VIEW.
        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_info, 0);
        assertEquals(web + "index/project/info" + query, next(list).getStringExtra("url"));
        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_reprot, 0);
        Intent report = next(list);
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals(web + "index/project/report" + query, report.getDataString());
        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_photo_in, 0);
        assertEquals(PhotoActivity.class.getName(), next(list).getComponent().getClassName());
        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_excel_in, 0);
        assertEquals(web + "index/index/helpImportFromExcel?token=" + app.getUserToken(), next(list).getStringExtra("url"));

        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_type, 0);
        // Item 4 of the type dialog is 双卡+和多号 and is saved to LoginInfo at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("双卡+和多号", list.getSharedPreferences("LoginInfo", 0).getString("calltype", ""));

        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_change_to_need_call, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the called number, phone 6, goes back to pending: 4 pending rows and 0
        // called.
        waitFor(() -> rows(list, R.id.recycler_view) == 4);
        assertEquals("0", Backend.phone("6").phone_status);
        waitFor(() -> text(list, R.id.tv_message).endsWith("已呼0,待呼4，意向2"));

        list.popupMenu.getMenu().performIdentifierAction(R.id.menu_calllist_wantto_address_book, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each intent row becomes a contact named A plus its nickname, or plus its number for
        // 13800000005, written as name then number.
        assertEquals(List.of("A赵总", "13800000004", "A13800000005", "13800000005"), waitForContacts(list, 4));
        // The menu task sets strMenuDoing back to none once it is done.
        assertEquals("none", CallListActivity.strMenuDoing);
    }

    /** The names and numbers written to the contacts, once there are that many. */
    static List<String> waitForContacts(android.app.Activity screen, int count) {
        ShadowContentResolver contacts = shadowOf(screen.getContentResolver());
        List<String> written = new ArrayList<>();
        waitFor(() -> {
            // Cleared on every poll so rows from an earlier scan are not counted twice.
            written.clear();
            for (ShadowContentResolver.InsertStatement insert : contacts.getInsertStatements()) {
                ContentValues values = insert.getContentValues();
                String kind = values.getAsString(ContactsContract.Data.MIMETYPE);
                // Only name and phone data rows are kept; other inserted rows are skipped.
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(kind)) {
                    written.add(values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                }
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(kind)) {
                    written.add(values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            }
            // The wait ends once at least count values are collected, in insert order.
            return written.size() >= count;
        });
        return written;
    }
}
