package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** Starts the backend stand-in afresh and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected UserInfo app;

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        app = (UserInfo) RuntimeEnvironment.getApplication();
        CallListActivity.strAutoCallStatus = GCallListActivity.strAutoCallStatus = "off";
        CallListActivity.strMenuDoing = GCallListActivity.strMenuDoing = "none";
        CallListActivity.dateCalledTime = GCallListActivity.dateCalledTime = 0;
    }

    /** Lets the app's worker threads deliver their replies before the next test begins. */
    @After
    public void finishWorkerThreads() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(AppTestBase::isWorker));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isWorker(Thread thread) {
        if (thread == Thread.currentThread()) return false;
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.xc.") || frame.getClassName().startsWith("okhttp3.RealCall$AsyncCall")) return true;
        }
        return false;
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in on the launcher screen; returns it once it has opened the next screen. */
    protected LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !text(login, R.id.tv_login_message).equals("正在登录"));
        return login;
    }

    /** Logs in and opens the screen that the login opens. */
    protected <T extends Activity> T loginAndOpen(String username, String password, Class<T> screen) {
        return open(login(username, password), screen);
    }

    /** Opens the screen that the activity has just started, checking that it is that screen. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = next(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of a list row, once the list shows at least that many rows. */
    protected static View row(Activity activity, int list, int position, int id) {
        RecyclerView recycler = activity.findViewById(list);
        waitFor(() -> recycler.getAdapter().getItemCount() > position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    protected static int rows(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands the screen's handler a server reply, as its worker thread does. */
    protected static void reply(Activity screen, int what, String body) throws Exception {
        Field handler = screen.getClass().getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(screen)).obtainMessage(what, body).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
