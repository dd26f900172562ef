package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

public class MainScreenTest extends AppTestBase {

    private MainActivity home() {
        return loginAndOpen("zhang", "zhang123", MainActivity.class);
    }

    @Test
    public void projectListAndGreeting() throws Exception {
        MainActivity home = home();
        // The greeting is already set when the home opens, so it is compared at once while the
        // rows are waited for.
        assertEquals("zhang，你好。请选择项目开始外呼", text(home, R.id.tv_message));
        waitFor(() -> rows(home, R.id.recycler_view_projectlist) == 2);
        assertEquals("车险续保", ((android.widget.TextView) row(home, R.id.recycler_view_projectlist, 1, R.id.tv_name)).getText().toString());
        // Row 1 is read, so the order in which the backend returns projects is part of the check.
        assertEquals("2026-11-20 14:00:00", ((android.widget.TextView) row(home, R.id.recycler_view_projectlist, 1, R.id.tv_addtime)).getText().toString());

        // an error object or an empty body in place of the list keeps the list on screen
        reply(home, 1, "{\"code\":0,\"msg\":\"请重新登录\"}");
        // The toast shows the error reply's raw body after a fixed prefix.
        assertEquals("项目列表获取失败：{\"code\":0,\"msg\":\"请重新登录\"}", ShadowToast.getTextOfLatestToast());
        reply(home, 1, "");
        // Both bad replies leave the two earlier rows in place.
        assertEquals(2, rows(home, R.id.recycler_view_projectlist));
    }

    @Test
    public void startProjectOpensCallListOrSponsorPage() {
        MainActivity home = home();
        row(home, R.id.recycler_view_projectlist, 0, R.id.btn_startproject).performClick();
        // Starting a project stores its id and name in the app before CallListActivity opens.
        assertEquals("1", app.getProjectId());
        assertEquals("楼盘回访", app.getProjectName());
        assertEquals(CallListActivity.class.getName(), next(home).getComponent().getClassName());

        // The wang account gets the sponsor page, with its token in the URL, for the same button.
        MainActivity levelFour = loginAndOpen("wang", "wang123", MainActivity.class);
        row(levelFour, R.id.recycler_view_projectlist, 0, R.id.btn_startproject).performClick();
        Intent sponsor = next(levelFour);
        assertEquals(WebActivity.class.getName(), sponsor.getComponent().getClassName());
        assertEquals("http://localhost:18080/index/webview/sponsor?token=" + app.getUserToken(), sponsor.getStringExtra("url"));
    }

    @Test
    public void projectPhoneListsShowCountsAndMarkRows() throws Exception {
        MainActivity home = home();
        row(home, R.id.recycler_view_projectlist, 0, R.id.btn_projectlist_manager).performClick();
        Intent manage = next(home);
        assertEquals(ProjectPhoneListActivity.class.getName(), manage.getComponent().getClassName());
        ProjectPhoneListActivity lists = Robolectric.buildActivity(ProjectPhoneListActivity.class, manage).setup().get();
        waitFor(() -> text(lists, R.id.tv_project_phone_message).length() > 0);
        assertEquals("《楼盘回访》数据总量7,已呼1,待呼3", text(lists, R.id.tv_project_phone_message));

        lists.findViewById(R.id.btn_project_phone_called).performClick();
        // Each filter button reloads the list: called gives 2 rows, success gives 1 and all gives
        // 3.
        waitFor(() -> rows(lists, R.id.recycler_view_project_phone_list) == 2);
        lists.findViewById(R.id.btn_project_phone_success).performClick();
        waitFor(() -> rows(lists, R.id.recycler_view_project_phone_list) == 1);
        assertEquals("孙先生", ((android.widget.TextView) row(lists, R.id.recycler_view_project_phone_list, 0, R.id.tv_phonelist_name)).getText().toString());
        lists.findViewById(R.id.btn_project_phone_all).performClick();
        waitFor(() -> rows(lists, R.id.recycler_view_project_phone_list) == 3);
        row(lists, R.id.recycler_view_project_phone_list, 2, 0).performClick();
        // Tapping row 2 of the full list sets that row's status to "1" in the static
        // ProjectPhoneListActivity.list.
        assertEquals("1", ProjectPhoneListActivity.list.get(2).getPhone_status());

        // an error object or an empty body in place of the list keeps the list on screen
        reply(lists, 1, "{\"error\":\"没有这个项目\"}");
        reply(lists, 1, "");
        assertEquals(3, rows(lists, R.id.recycler_view_project_phone_list));
        // The toast holds the prefix with nothing after it, because the last reply was the empty
        // body.
        assertEquals("数据下载失败：", ShadowToast.getTextOfLatestToast());

        // the project is gone from the server: its error text is shown in place of the counts
        Backend.state.projects.remove(0);
        // A new screen built from the same intent asks the server again and shows the project name
        // followed by the server's error text.
        ProjectPhoneListActivity gone = Robolectric.buildActivity(ProjectPhoneListActivity.class, manage).setup().get();
        waitFor(() -> text(gone, R.id.tv_project_phone_message).length() > 0);
        assertEquals("《楼盘回访》没有这个项目", text(gone, R.id.tv_project_phone_message));
    }

    @Test
    public void menusOpenWebPagesPhotoAndSettings() {
        MainActivity home = home();
        String web = "http://localhost:18080/", token = "?token=" + app.getUserToken();
        home.findViewById(R.id.btn_main_manager).performClick();
        // The project manager and Excel help pages carry the token, while the introduction page
        // below is opened without one.
        assertMenuOpens(home, R.id.menu_project_manager, web + "index/project/index" + token);
        assertMenuOpens(home, R.id.menu_project_excel, web + "index/index/helpImportFromExcel" + token);
        assertMenuOpens(home, R.id.menu_project_web, web + "index/index/helpIntroduce#qa4");
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_project_photo, 0);
        assertEquals(PhotoActivity.class.getName(), next(home).getComponent().getClassName());

        home.findViewById(R.id.btn_main_setting).performClick();
        assertMenuOpens(home, R.id.menu_main_pay, web + "index/webview/sponsor" + token);
        assertMenuOpens(home, R.id.menu_main_callhelp, web + "index/webview/contact" + token);
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_main_setting, 0);
        assertEquals(SettingsActivity.class.getName(), next(home).getComponent().getClassName());
        // The help button sits outside the menus and also opens a help page carrying the token.
        home.findViewById(R.id.btn_web_help).performClick();
        Intent help = next(home);
        assertEquals(web + "index/webview/help" + token, help.getStringExtra("url"));

        WebActivity page = Robolectric.buildActivity(WebActivity.class, help).setup().get();
        android.webkit.WebView view = page.findViewById(R.id.web_view);
        // WebActivity loads the URL from its "url" extra with JavaScript turned on.
        assertEquals(web + "index/webview/help" + token, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    /**
     * Fires one item of the popup menu already built by the last button press. It then checks that
     * the next started intent opens WebActivity with the given URL.
     */
    private static void assertMenuOpens(MainActivity home, int item, String url) {
        home.popupMenu.getMenu().performIdentifierAction(item, 0);
        Intent intent = next(home);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void logoutClearsLoginInfoAndReturnsToLogin() {
        MainActivity home = home();
        home.findViewById(R.id.btn_main_setting).performClick();
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_main_exit, 0);
        // Exit asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The home screen may not finish at once, so the test waits for it before checking that
        // LoginInfo is wiped and that the login screen opens.
        waitFor(home::isFinishing);
        assertTrue(home.getSharedPreferences("LoginInfo", 0).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsAreKeptAcrossLoginsAndUsedByTheCallScreens() {
        MainActivity home = home();
        home.findViewById(R.id.btn_test).performClick();
        SettingsActivity settings = open(home, SettingsActivity.class);
        // The defaults are 20 for the time slot and 1 for heduohao.
        assertEquals("20", text(settings, R.id.edit_setting_timeslot));
        assertEquals("1", text(settings, R.id.edit_setting_heduohao));
        ((EditText) settings.findViewById(R.id.edit_setting_timeslot)).setText("7");
        ((EditText) settings.findViewById(R.id.edit_setting_heduohao)).setText("3");
        ((EditText) settings.findViewById(R.id.edit_setting_city)).setText("杭州");
        ((CheckBox) settings.findViewById(R.id.cbx_setting_dual_sim)).setChecked(true);
        settings.findViewById(R.id.btn_setting_save).performClick();
        assertTrue(settings.isFinishing());

        // The in-memory values are spoiled with "x", null and false before logging in again.
        // Getting 7, "3", "杭州" and true back afterwards proves they come from the saved settings.
        app.setCallTimeSlot("x");
        app.setHeduohaoNumber(null);
        app.setDualSim(false);
        home = home();
        assertEquals(7, app.getCallTimeSlot());
        assertEquals("3", app.getHeduohaoNumber());
        assertEquals("杭州", app.getLocationCity());
        assertTrue(app.getDualSim());
        home.findViewById(R.id.btn_test).performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Huleme");
        // The last Huleme log line written by the test button is compared whole, including the
        // saved city and time slot.
        assertEquals("false|杭州|true|false||7", logs.get(logs.size() - 1).msg);

        app.setProjectId("1");
        CallListActivity list = Robolectric.buildActivity(CallListActivity.class).setup().get();
        // With project 1 current, CallListActivity copies the saved time slot, 7, into its static
        // intCallTimeSlot during setup.
        assertEquals(7, CallListActivity.intCallTimeSlot);

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.edit_setting_heduohao)).setText("");
        // Saving with the heduohao field empty, then switching the call type to "和多号", decides the
        // number that Mark dials for the first row.
        settings.findViewById(R.id.btn_setting_save).performClick();
        app.setCallType("和多号");
        row(list, R.id.recycler_view, 0, R.id.btn_mark).performClick();
        assertEquals("tel:12583113800000001", next(list).getDataString());
    }
}
