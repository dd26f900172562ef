/*
 * Shows one project's phone numbers in a RecyclerView, dials them through the system call screen,
 * reports each dialed number's status to the server, and can write the server's type "2" list into
 * the device contacts. Each network request runs on its own new thread and hands its reply to
 * mHandler under a what code: 1 replaces the list, 2 writes contacts, 3 fills the summary line,
 * and 4 refreshes after a reset. Auto-calling is driven by the static strAutoCallStatus. A button
 * press sets "calling", onRestart after a call switches it to "marking" and opens
 * GMarkPhoneActivity, and onResume dials the next number when it finds "nextone". The list, the
 * current position and the current number are public static fields, so they outlive this instance
 * and are reachable from other classes.
 */
package com.xc.huleme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.xc.bean.GPhoneBean;
import com.xc.bean.GPhoneJsonBean;
import com.xc.support.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GCallListActivity extends AppCompatActivity {

    // 0-未呼，1--已呼，6-不存在，2-正在记录但是忘记打标记了，7-有意向
    // 3-无效， 4-空号 ， 5-关机

    private TextView tvMessage, tvInfo;

    /**
     * Filled from the "userToken" entry of the LoginInfo preferences in onCreate; the request
     * bodies take their token from the UserInfo application object instead.
     */
    public String strUserToken = "";
    private RecyclerView rvRecyclerView;
    private GCallListAdapter adapter ;
    /**
     * Static and replaced as a whole by each list reply, so code that holds an old reference sees
     * the old list; positions from adapter.getNowCallItemPosition index this list.
     */
    public static List<GPhoneBean> Plist;

    private Button btnExit, btnAutocall, btnCalled, btnNeedCall, btnMark, btnPopup;

    /**
     * Wall-clock milliseconds: dateCalloutTime is stamped right after a dial intent is started,
     * and dateCalledTime when the activity restarts while auto-calling, so the pair brackets one
     * call.
     */
    public static long dateCalledTime, dateCalloutTime;

    /**
     * Only "calling" and "marking" are written inside the shown methods besides "off"; onResume
     * reacts to "nextone", which has to be set by another class before this activity resumes.
     */
    public static String strAutoCallStatus = "off"; // off / calling / marking / nextone
    /**
     * Either "none" or "addingAddressBook"; the address-book menu item sets it, and the btnMark
     * click reads it once and resets it.
     */
    public static String strMenuDoing = "none";

    /**
     * Refreshed from UserInfo each time a summary reply (message 3) arrives.
     */
    public static String strProjectId = "0";

    /**
     * intCallTimeSlot is read from UserInfo in onCreate. intListPhonePointer records the list
     * position of the number just dialed or opened for marking.
     */
    public static int  intCallTimeSlot = 5 , intListPhonePointer = 0 ; // 自动呼叫的时间间隔
    /**
     * Written through the class name in CallOnePhone because that method's parameter has the same
     * name and hides this field.
     */
    public static String strCallingPhone = "" ;

    /**
     * Rebuilt on every press of btnPopup, so a menu never keeps items or listeners from an earlier
     * press.
     */
    PopupMenu popupMenu = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and can touch views.
     */
    Handler handlerAutoCall = new Handler();

    /**
     * Dials the next callable number and reposts itself 5000 ms later, forming a loop that ends
     * only on the two negative positions from getNowCallItemPosition.
     */
    Runnable AutoCall = new Runnable() {
        @Override
        public void run() {

            int iRet = adapter.getNowCallItemPosition() ;

            // -2 means the list holds nothing callable and -1 means every shown number has been
            // dialed; either way any pending repost is removed and returning without a new
            // postDelayed ends the loop.
            if( iRet == -2) {
                tvMessage.setText("没有可拨打的数据，暂停了，重新添加数据");
                handlerAutoCall.removeCallbacks(AutoCall);
                return;
            } else if( iRet == -1 ) {
                tvMessage.setText("现在显示的数据呼完了，暂停了，请点击自动拨打获取数据");
                handlerAutoCall.removeCallbacks(AutoCall);
                return;
            }

            // Dial first, then report status "2" to the server on a worker thread, then mirror "2"
            // in the local bean and redraw that row, so the list changes without waiting for a
            // refetch.
            CallOnePhone(Plist.get(iRet).getPhone());
            setPhoneStatus(Plist.get(iRet).getId(), "2");
            Plist.get(iRet).setPhone_status("2");
            adapter.notifyItemChanged(iRet);

            // 5 秒的时间间隔呼叫下一个
            handlerAutoCall.postDelayed(this,5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_gcalllist);

        tvMessage = findViewById(R.id.tv_message);
        tvInfo = findViewById(R.id.tv_calllist_info);

        rvRecyclerView = findViewById(R.id.recycler_view);
        btnExit = findViewById(R.id.btn_calllist_exit);
        btnAutocall = findViewById(R.id.btn_calllist_autocall);
        btnCalled = findViewById(R.id.btn_calllist_called);
        btnNeedCall = findViewById(R.id.btn_calllist_needcall);
        btnMark = findViewById(R.id.btn_calllist_mark);
        btnPopup = findViewById(R.id.btn_calllist_popup);

        // Lets tvInfo scroll its own text, since setTvInfo can put more lines there than the view
        // shows.
        tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());

        // An empty list is created before the adapter so the adapter never starts with null; the
        // first list reply swaps it out.
        Plist = new ArrayList<GPhoneBean>();
        // 第一步：创建布局管理器
        rvRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // 第二步 设置适配器
        adapter = new GCallListAdapter(Plist, GCallListActivity.this);

        rvRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(MyItemClickListener);

        // The cast only works while the manifest declares UserInfo as the Application class; the
        // same object supplies user id, token, project and call settings to every request.
        UserInfo mUser = ((UserInfo)this.getApplication());
        // 取得呼叫间隔的时间
        intCallTimeSlot = mUser.getCallTimeSlot();

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A single press dials one number and leaves the rest of auto mode to onRestart, onResume
        // and the list reply; it does not post AutoCall.
        btnAutocall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 没有可呼的号码时先下载数据
                if(adapter.getNowCallItemPosition() < 0 ) {
                    // With nothing callable the status is not yet "calling", so the list reply
                    // only toasts and the user must press again. Example: empty list, first press
                    // downloads, second press dials position 0 of the new list.
                    tvMessage.setText("数据下载，有数据后请再按一次右边按扭开始");
                    downloadData();
                    return;
                }
                // Set before dialing so that onRestart, on return from the call screen, sees
                // "calling" and opens the marking page.
                strAutoCallStatus = "calling" ;

                // Asked again rather than reused; nothing between the check and here changes the
                // list, so it is the same non-negative position.
                int iRet = adapter.getNowCallItemPosition();
                intListPhonePointer = iRet ;

                CallOnePhone(Plist.get(iRet).getPhone());
                setPhoneStatus(Plist.get(iRet).getId(), "2");
                Plist.get(iRet).setPhone_status("2");
                adapter.notifyItemChanged(iRet);
            }
        });

        //获取未呼的号码
        btnNeedCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Auto-call is enabled only for this uncalled list; the called list and the type
                // "2" list switch it off so those numbers cannot be auto-dialed.
                btnAutocall.setEnabled(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());

                        // The three list buttons and downloadData all post to this endpoint; only
                        // the "type" and "count" fields differ.
                        String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/phone_list";

                        try {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("project_id", mUser.projectId);
                            // 0-未呼，1--已呼，6-不存在，7-有意向
                            formBuilder.add("type", "0");
                            // limit "0" with count "10" asks for the first ten uncalled numbers,
                            // the same batch size downloadData uses.
                            formBuilder.add("limit", "0");
                            formBuilder.add("count", "10");//一次取多少
                            formBuilder.add("user_id", mUser.id);
                            formBuilder.add("token", mUser.userToken);
                            formBuilder.add("_ajax", "1");

                            OkHttpClient client = new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url(urlString)
                                    .post(formBuilder.build())
                                    .addHeader("Content-Type", "application/json")
                                    .build();

                            Response response = client.newCall(request).execute();
                            // Only a successful reply reaches the handler; a failed status or an
                            // exception leaves the current list untouched and only prints the
                            // stack trace.
                            if (response.isSuccessful()) {
                                mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                            }
                            // The body is read to a String before this close, because closing the
                            // response releases its body.
                            response.close();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        btnCalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches up to 500 numbers of type "1" into the same list.
                btnAutocall.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());

                        String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/phone_list";

                        try {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("project_id", mUser.projectId);
                            // 0-未呼，1--已呼，6-不存在，7-有意向
                            formBuilder.add("type", "1");
                            formBuilder.add("limit", "0");
                            formBuilder.add("count", "500");//一次取多少
                            formBuilder.add("user_id", mUser.id);
                            formBuilder.add("token", mUser.userToken);
                            formBuilder.add("_ajax", "1");

                            OkHttpClient client = new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url(urlString)
                                    .post(formBuilder.build())
                                    .addHeader("Content-Type", "application/json")
                                    .build();

                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                            }
                            response.close();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        btnMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches up to 500 numbers of type "2"; the reply either replaces the list or,
                // after the address-book menu item, is written into contacts.
                btnAutocall.setEnabled(false);
                // The address-book flag routes this one fetch, so a failed fetch can't leave it
                // set for a later press.
                final boolean addingAddressBook = strMenuDoing.compareTo("addingAddressBook") == 0;
                // Cleared on the UI thread before the worker starts, so the worker depends only on
                // the captured final copy.
                strMenuDoing = "none";
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());

                        String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/phone_list";

                        try {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            formBuilder.add("project_id", mUser.projectId);
                            // 0-未呼，1--已呼，6-不存在，7-有意向
                            formBuilder.add("type", "2");
                            formBuilder.add("limit", "0");
                            formBuilder.add("count", "500");//一次取多少
                            formBuilder.add("user_id", mUser.id);
                            formBuilder.add("token", mUser.userToken);
                            formBuilder.add("_ajax", "1");

                            OkHttpClient client = new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url(urlString)
                                    .post(formBuilder.build())
                                    .addHeader("Content-Type", "application/json")
                                    .build();

                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                // The captured flag picks message 2 (write contacts) over message
                                // 1 (show list).
                                if( addingAddressBook ) {
                                    mHandler.obtainMessage(2, response.body().string()).sendToTarget();
                                } else {
                                    mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                                }
                            }
                            response.close();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // Builds a fresh popup menu anchored to the pressed button, with three items: call mode,
        // reset called numbers, and write numbers to contacts.
        btnPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //创建弹出式菜单对象
                popupMenu = new PopupMenu(GCallListActivity.this, view);//第二个参数是绑定的那个view
                //获取菜单填充器
                MenuInflater inflater = getMenuInflater();
                //填充菜单
                inflater.inflate(R.menu.gcalllist_menu, popupMenu.getMenu());

                //绑定菜单项的点击事件
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem item) {

                        UserInfo mUser = ((UserInfo)getApplication());

                        // Each case returns through the single return true below, which marks the
                        // click as handled.
                        switch (item.getItemId()) {
                            case R.id.menu_calllist_type:

                                //单选框组件----------
                                String strCalltype = mUser.getCallType();
                                // Index 0, the first entry in single_list, is preselected when no
                                // pattern matches.
                                int iCallCheckedId = 0;
                                // Order matters: "双卡+和多号" contains "+", "和多号" and "双卡", so the "+"
                                // test must come before the last two. Example: "双卡+和多号" gives
                                // index 4, plain "和多号" gives 1, plain "双卡" gives 3.
                                if( strCalltype.indexOf("云总机") > -1 ) {
                                    iCallCheckedId = 2;
                                } else if ( strCalltype.indexOf("+") > -1) {
                                    iCallCheckedId = 4;
                                } else if ( strCalltype.indexOf("和多号") > -1) {
                                    iCallCheckedId = 1;
                                } else if ( strCalltype.indexOf("双卡") > -1) {
                                    iCallCheckedId = 3;
                                }
                                String[] single_list = {"手机卡直呼", "和多号","云总机","双卡轮呼","双卡+和多号"};
                                AlertDialog.Builder singleChoiceDialog =
                                        new AlertDialog.Builder(GCallListActivity.this);

                                singleChoiceDialog.setTitle( "当前是 " + mUser.getCallType() +" 模式，你准备切换到哪种模式？");

                                singleChoiceDialog.setSingleChoiceItems(single_list, iCallCheckedId
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is the tapped row's index in single_list, so
                                                // it always names one of the five entries.
                                                String what = single_list[which];
                                                Toast.makeText(GCallListActivity.this, "已经改为了" + what,Toast.LENGTH_SHORT).show();

                                                UserInfo mUser = ((UserInfo)getApplication());

                                                // The first entry is stored as "直呼", which matches
                                                // none of CallOnePhone's named branches and
                                                // therefore dials a plain ACTION_CALL. "+" is tested
                                                // before "和多号" and "双卡" so the combined entry keeps
                                                // its own name; only plain "双卡" turns dual SIM on,
                                                // and no branch here turns it off.
                                                if( what.indexOf("直呼") > -1 ) {
                                                    mUser.setCallType("直呼");
                                                } else if ( what.indexOf("云总机") > -1) {
                                                    mUser.setCallType("云总机");
                                                } else if ( what.indexOf("+") > -1) {
                                                    mUser.setCallType("双卡+和多号");
                                                } else if ( what.indexOf("和多号") > -1) {
                                                    mUser.setCallType("和多号");
                                                } else if ( what.indexOf("双卡") > -1) {
                                                    mUser.setCallType("双卡");
                                                    mUser.setDualSim(true);
                                                }

                                                // commit writes synchronously, so the new type is
                                                // stored before the dialog closes.
                                                SharedPreferences spLoginInfo = getSharedPreferences("LoginInfo", MODE_PRIVATE);
                                                SharedPreferences.Editor editorSave = spLoginInfo.edit();
                                                // Saved under "calltype" in the same LoginInfo
                                                // preferences that hold the user token.
                                                editorSave.putString("calltype", mUser.getCallType());
                                                editorSave.commit();

                                                // Dismissing on the first tap makes choosing a mode
                                                // a single action with no OK button.
                                                dialog.dismiss();
                                            }
                                        });
                                singleChoiceDialog.create().show();

                                break;
                            case R.id.menu_calllist_change_to_need_call:
                                // 发个请求，更新手机状态，下次取就会取出来了
                                new AlertDialog.Builder(GCallListActivity.this)
                                       .setTitle("已呼改未呼")
                                        .setMessage("把当前呼过但是没有意向的数据，标记为未呼数据，重新外呼？-- 有意向的不会改未呼")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // Posts user_phone_reset with project, user and
                                                        // token; a successful reply is sent as message 4,
                                                        // which reloads the counts and the uncalled list.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());
                                                                try {

                                                                    String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/user_phone_reset";
                                                                    FormBody.Builder formBuilder = new FormBody.Builder();

                                                                    formBuilder.add("project_id", mUser.projectId);
                                                                    formBuilder.add("user_id", mUser.id);
                                                                    formBuilder.add("token", mUser.userToken);
                                                                    formBuilder.add("_ajax", "1");

                                                                    OkHttpClient client = new OkHttpClient();
                                                                    Request request = new Request.Builder()
                                                                            .url(urlString)
                                                                            .post(formBuilder.build())
                                                                            .addHeader("Content-Type", "application/json")
                                                                            .build();

                                                                    Response response = client.newCall(request).execute();
                                                                    if (response.isSuccessful()) {
                                                                        // The body is attached, but the message 4 branch
                                                                        // ignores it and only triggers two new requests.
                                                                        mHandler.obtainMessage(4, response.body().string()).sendToTarget();
                                                                    }
                                                                    response.close();
                                                                } catch (Exception err) {
                                                                    err.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                })
                                        .setNegativeButton("取消",
                                                   new DialogInterface.OnClickListener() {
                                                             // Left empty; AlertDialog buttons dismiss the dialog
                                                             // themselves.
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {

                                                             }
                                                     })
                                       .create()
                                       .show();
                                break;
                            case R.id.menu_calllist_wantto_address_book:
                                // 取有意向的号码，准备写入通信录
                                new AlertDialog.Builder(GCallListActivity.this)
                                        .setTitle("有意向的号码，写入通信录")
                                        .setMessage("将 意向号码，写入你的通信录，方便加微信和查看。通信录已存在的相同号码不会再导入，姓名前会标一个A。")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // Set before the click so btnMark routes its
                                                        // reply to message 2.
                                                        strMenuDoing = "addingAddressBook";
                                                        // performClick runs btnMark's listener synchronously
                                                        // on this UI thread, so the flag set just above is
                                                        // read and cleared inside this same call and cannot
                                                        // leak into a later manual press.
                                                        btnMark.performClick();
                                                    }
                                                })
                                        .setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                        .create()
                                        .show();
                                break;
                                default:
                                    break;
                        }
                        return true;
                    }
                });
                // show must follow the inflate and the listener, or the menu opens empty or with
                // no click handling.
                popupMenu.show();
            }
        });

        SharedPreferences spLoginInfo = getSharedPreferences("LoginInfo", MODE_PRIVATE);
        // An empty string is used when no token has been saved.
        strUserToken = spLoginInfo.getString("userToken", "");

        // Uses the mUser fetched earlier in onCreate; the line is replaced once the summary reply
        // (message 3) arrives.
        tvMessage.setText("当前项目：" + mUser.getProjectName());

        // 打开后自动下载数据
        getProjectDataCount();
        // Both requests run on separate threads, so the summary (message 3) and the list (message
        // 1) may come back in either order.
        downloadData();

    }


    /**
     * Builds a call intent from the stored call type: three types are matched exactly, the
     * combined type by its "+", and anything else dials directly. ACTION_CALL needs the CALL_PHONE
     * permission granted at runtime; without it startActivity throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void CallOnePhone( String strCallingPhone ) {

        UserInfo mUser = ((UserInfo)this.getApplication());
        String strCallType = mUser.getCallType();

        Log.e("Huleme", "heduohao sum" + mUser.getHeduohaoNumber()  );

        Intent callIntent ;

        // Cloud-PBX mode uses ACTION_DIAL, which only fills the dialer and waits for the user to
        // press call.
        if (strCallType.compareTo("云总机") == 0 ) {

            // 云总机模式只打开拨号界面，不直接呼出
            Uri data = Uri.parse("tel:" + strCallingPhone );

            callIntent = new Intent(Intent.ACTION_DIAL,data);

        }  else if (strCallType.compareTo("和多号") == 0) { // 带上和多号
            // 轮流使用下一个和多号
            int iMaxHDX = Integer.parseInt(mUser.getHeduohaoNumber());

            // The counter starts at 1 and is raised before use, so with a setting of "3" the calls
            // use 2, 3, 1, 2 and so on; a setting of "1" always gives 1. Integer.parseInt throws
            // on a non-numeric setting, and nothing here catches it.
            intHeDuoHaoNo ++ ;
            if( intHeDuoHaoNo > iMaxHDX ) {
                intHeDuoHaoNo = 1;
            }

            // The tel URI is the fixed prefix, then the counter digits, then the target number:
            // counter 2 gives "tel:12583" followed by "2" and the number.
            Uri data = Uri.parse("tel:12583" + intHeDuoHaoNo+  strCallingPhone );

            callIntent = new Intent(Intent.ACTION_CALL,data);

        } else if( strCallType .compareTo("双卡") == 0) { //  双卡
            // SIM extras are added only when dual SIM is switched on; otherwise this is a plain
            // direct call.
            Uri uri = Uri.parse("tel:" + strCallingPhone);

            callIntent = new Intent(Intent.ACTION_CALL, uri);

            Log.e("Huleme", "callactive intSimNo here" );
            if( mUser.getDualSim() ) {
                for (int i = 0; i < dualSimTypes.length; i++) {
                    // The same slot value is written under every extra name in dualSimTypes,
                    // because different handsets read different keys.
                    callIntent.putExtra(dualSimTypes[i], intSimNo);
                }
                // intSimNo alternates 0, 1, 0, so consecutive calls switch between the two SIM
                // slots.
                intSimNo += 1; // 下次呼叫的时候用另一个卡
                if (intSimNo > 1) {
                    intSimNo = 0;
                }
                Log.e("Huleme", "callactive intSimNo" + intSimNo);
            }
        } else if( strCallType.indexOf("+") > 0 )  { // 双卡和和多号
            // 轮流使用下一个和多号
            int iMaxHDX = Integer.parseInt(mUser.getHeduohaoNumber());

            // indexOf(">0") is true for "双卡+和多号", where "+" sits at index 2. This branch rotates
            // the number prefix and also the SIM slot on every call, whatever getDualSim returns.
            intHeDuoHaoNo ++ ;
            if( intHeDuoHaoNo > iMaxHDX ) {
                intHeDuoHaoNo = 1;
            }

            Uri uri = Uri.parse("tel:12583" + intHeDuoHaoNo+  strCallingPhone );

            callIntent = new Intent(Intent.ACTION_CALL, uri);

            Log.e("Huleme", "双卡+和多号++++++" +  intSimNo);
            for( int i =  0 ; i < dualSimTypes.length ; i++) {
                callIntent.putExtra(dualSimTypes[i], intSimNo);
            }
            intSimNo += 1 ; // 下次呼叫的时候用另一个卡
            if( intSimNo > 1 ) {
                intSimNo = 0;
            }
        } else {
            // Reached for "直呼" and for any stored type not matched above.
            Uri uri = Uri.parse("tel:" + strCallingPhone);

            callIntent = new Intent(Intent.ACTION_CALL, uri);
        }

        Log.e("Huleme","callactive calltype" + strCallType );

        // NEW_TASK launches the call screen in its own task, which stops this activity and makes
        // onRestart run when the user returns.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
        // Stamped after startActivity returns, which is when the call screen has been requested,
        // not when the call is answered.
        dateCalloutTime = System.currentTimeMillis();
        Log.e("Huleme", "dateCalloutTime" + dateCalloutTime );

        // Assigned only after the intent has started, so a failed parseInt above leaves the
        // previous number in place.
        GCallListActivity.strCallingPhone = strCallingPhone;

        // Logs the dialed number in the local database; the helper is closed at once, so each call
        // opens its own.
        DbHelper mHelper = new DbHelper(this);
        mHelper.CallLogOnePhoneInsert(strCallingPhone);
        mHelper.close();

    }

    /**
     * iPos must be a valid index whenever the list is non-empty; callers pass 0 after a download,
     * the tapped row, or the next auto-call position.
     */
    private void setTvInfo( int iPos )
    {
        // Checked first so that an empty list shows a notice instead of throwing on get.
        if( Plist.isEmpty() ) {
            tvInfo.setText("没有数据");
            return;
        }

        String tvShowText = "号码：" + Plist.get(iPos).getPhone() + "|称呼："
                + Plist.get(iPos).getNick_name() + "|信息：" + Plist.get(iPos).getInfo();
        tvShowText += "\r\n加入时间：" + Plist.get(iPos).getAdd_time();
        // 0-未呼，1--已呼，6-不存在，2-正在记录但是忘记打标记了，7-有意向
        // 3-无效， 4-空号 ， 5-关机
        if( Plist.get(iPos).getPhone_status().compareTo("7") == 0) { // status
            // Status "7" shows as interested, "0" as a blank, and every other code, including the
            // "2" set at dial time, shows as called.
            tvShowText += "|有意向" ;
        } else if( Plist.get(iPos).getPhone_status().compareTo("0") == 0) { // status
            tvShowText += " " ;
        } else {
            tvShowText += "|已呼" ;
        }

        // A length above 2 keeps empty or very short placeholder update times out of the text.
        if( Plist.get(iPos).getUpdate_time().length() > 2) {
            tvShowText += "|呼叫时间：" + Plist.get(iPos).getUpdate_time() ;
        }

        tvInfo.setText(tvShowText);
    }

    // 创建item内部子控件的点击监听接口
    private GCallListAdapter.OnItemClickListener MyItemClickListener = new GCallListAdapter.OnItemClickListener() {

        @SuppressLint("LongLogTag")
        @Override
        public void onItemClick(View v, GCallListAdapter.ViewName viewName, int position ) {

            // Dispatches on the id of the clicked view; the viewName argument is not used.
            // btn_detail opens the marking page without dialing, btn_mark dials, and any other
            // view only shows the row's details.
            int id = v.getId();
            switch (id) {

                case R.id.btn_detail:
                    // 打开标记电话页面，这个页面的号码要显示在标记功能里
                    // 把这个号码存在内部变量里

                    intListPhonePointer = position; // 把现在正在呼叫的点进去，在电话拨号画面中做处理用
                    Log.e("Huleme","position" + position);

                    // Keeps the static current number in step with intListPhonePointer for the
                    // marking page opened below.
                    strCallingPhone = Plist.get(position).getPhone();

                    // 并把这个号码的状态改一下
                    Plist.get(position).setPhone_status("2");
                    // Here the status "2" is only local; unlike the dial paths, nothing is sent to
                    // the server.
                    adapter.notifyItemChanged(position);

                    startActivity(new Intent(GCallListActivity.this,
                            GMarkPhoneActivity.class));  //跳转Activity
                    break;
                case R.id.btn_mark:

                    // This is the only shown path that calls CallCountAddOne; the auto-call paths
                    // do not update that counter.
                    UserInfo mUser = ((UserInfo)getApplication());

                    // 呼叫
                    CallOnePhone(Plist.get(position).getPhone() );
                    // 把这个电话状态写到服务器上去 在异步线程中进行
                    setPhoneStatus(Plist.get(position).getId() , "2" );
                    Plist.get(position).setPhone_status("2");

                    adapter.notifyItemChanged(position);
                    mUser.CallCountAddOne();
                    break;
                default:
                    // Plain row taps land here and only fill tvInfo.
                    setTvInfo(position);
                    break;
            }
        }
    };

    // 把一个联系人（姓名和手机号）写入通信录
    private void insertPhone( String sName, String sPhone) {
        // Inserts an empty raw contact first to get its id, then adds a name row and a mobile
        // phone row linked to that id. Needs the WRITE_CONTACTS permission, and each call adds a
        // new contact.
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Empty values let the contacts provider create the raw contact with its default account;
        // parseId reads the new row id from the returned URI.
        Uri rawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);
        // contact name
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, sName);
        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

        // contact number
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, sPhone);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

    }


    // 处理后台线程返回的数据
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Built without a Looper argument during construction on the main thread, so the worker
        // threads' messages are handled on the UI thread where views may be changed.
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            // Gson maps the JSON reply onto GPhoneJsonBean, and its data list becomes the new
            // static Plist as well as the adapter's data.
            if (msg.what == 1) { // 号码列表下载完成
                String objData = (String) msg.obj;
                Gson gson = new Gson();

                GPhoneJsonBean databeans = gson.fromJson(objData, GPhoneJsonBean.class);

                Plist = databeans.data;
                adapter.refreshData(Plist);
                int iItems = Plist.size();
                // An empty reply also turns auto-calling off, so no further automatic press
                // follows.
                if( iItems == 0 ) {
                    Toast.makeText(getApplicationContext(),"项目数据已用完", Toast.LENGTH_SHORT).show();

                    // 没有数据，关闭Auto call
                    tvInfo.setText("项目数据已用完");
                    strAutoCallStatus = "off";
                } else {
                    // 如果这时的状态是自动呼叫，就再呼一个号
                    if( strAutoCallStatus == "calling")  {
                        // Re-pressing btnAutocall dials the first callable number in the new
                        // batch; this is how auto mode continues after onResume had to download.
                        btnAutocall.performClick();
                    } else {
                        Toast.makeText(getApplicationContext(), iItems + "条数据下载完成", Toast.LENGTH_SHORT).show();
                        // Outside auto mode the first row's details are shown; the list is
                        // non-empty here, so index 0 exists.
                        setTvInfo(0);
                    }
                }

            } else if (msg.what == 2 ) { // 有意向号码，写通信录时用到
                String objData = (String) msg.obj;

                Gson gson2 = new Gson();
                // Uses the same JSON shape as a list reply but never touches Plist, so the shown
                // list stays as it was.
                List<GPhoneBean> databeans = gson2.fromJson(objData, GPhoneJsonBean.class).data;
                for (GPhoneBean bean : databeans) {
                    // An empty nick name falls back to the phone number, prefixed with "A" either way.
                    insertPhone("A" + (bean.getNick_name().length() < 1 ? bean.getPhone() : bean.getNick_name()), bean.getPhone());
                }
                // The count is the number of rows returned, each one passed to insertPhone.
                Toast.makeText(getApplicationContext(), databeans.size() + "个号码写入通信录，重复号码不会再写。", Toast.LENGTH_SHORT).show();
                Log.e("Huleme", strMenuDoing);

            } else if (msg.what == 3 ) { // 最上面的提示信息
                // split takes a regex, so the bar is escaped. The text has four fields,
                // total|called|pending|interested, for example "100|40|55|5"; an error text is
                // shown as it is.
                String[] strArray = ((String) msg.obj).split("\\|");

                UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());
                // The project id is refreshed here every time a summary arrives.
                strProjectId = mUser.getProjectId() ;
                // Fewer than four fields means the text is not a count line; it is shown raw and
                // the branch ends early.
                if (strArray.length < 4) {
                    tvMessage.setText(mUser.getProjectName() + "：" + msg.obj);
                    return false;
                }
                tvMessage.setText(mUser.getProjectName() + "："
                        + "数据总量" +  strArray[0]
                        + ",已呼" + strArray[1]
                        + ",待呼" + strArray[2] + "，意向" + strArray[3]);

            } else if (msg.what == 4 ) {
                // 改完未呼后，重新取一次数据展示
                getProjectDataCount();
                // Reuses btnNeedCall's handler, which also re-enables the auto-call button before
                // fetching the first ten uncalled numbers.
                btnNeedCall.performClick();
            }
            // false leaves the message to Handler.handleMessage, which does nothing here because
            // it is not overridden.
            return false;
        }

    });

    // 不同机型选择拨号 SIM 卡时使用的 extra 名
    private static final String[] dualSimTypes = {
            "subscription",
            "Subscription",
            "com.android.phone.extra.slot",
            "phone",
            "com.android.phone.DialingMode",
            "simId", "simnum", "phone_type",
            "simSlot" };

    /**
     * Static, so the SIM alternation carries across calls and activity instances; the dual SIM
     * branch and the "+" branch share it.
     */
    private static int intSimNo = 0;
    /**
     * Starts at 1 and is raised before each use, so the first rotated call uses 2 when the setting
     * is 2 or more.
     */
    private static int intHeDuoHaoNo = 1 ;


    // 自动呼叫中通话结束回到本页面时，打开标记页面
        @Override
        protected void onRestart() {
            // onRestart runs when the activity comes back after being stopped, as it is when the
            // call screen covers it. Moving to "marking" means a second restart does not open the
            // marking page again.
            super.onRestart();
            if( strAutoCallStatus.compareTo("calling") == 0) {
                dateCalledTime = System.currentTimeMillis();
                Log.e("Huleme" , "dateCalledTime" +  dateCalledTime );

                strAutoCallStatus = "marking";
                startActivity(new Intent(this,GMarkPhoneActivity.class));

            }

        }


    /**
     * The last status that setPhoneStatus sent. Its worker thread sends its own arguments, so a
     * second call before the thread runs can't change the first one's row.
     */
    public static String PhoneStatusPhoneId = "";
    /**
     * Written on the UI thread just before the worker thread starts; the thread itself reads only
     * its final parameters.
     */
    public static String PhoneStatusSelf = "";
    // 注意写回数据占用的时间很多，这里要用多线程异步进行，而界面要快速响应
    private void setPhoneStatus(final String Itemid, final String status ) {

        PhoneStatusPhoneId = Itemid ;
        PhoneStatusSelf = status ;

       new Thread(new Runnable() {
            @Override
            public void run() {

                UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());
                String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/phone_change_status";

                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    // Sends the row id, the new status code, and the user's id and token to
                    // phone_change_status.
                    formBuilder.add("phoneid", Itemid);
                    // 5-关机, 4空号, 1已呼，
                    formBuilder.add("phone_status", status);
                    formBuilder.add("user_id", mUser.id);
                    formBuilder.add("token", mUser.userToken);
                    formBuilder.add("_ajax", "1");

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(urlString)
                            .post(formBuilder.build())
                            .addHeader("Content-Type", "application/json")
                            .build();

                    // The reply is closed without being checked; only an exception is reported, in
                    // the log, and the local status is not rolled back.
                    client.newCall(request).execute().close();
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("Huleme","response err" + err.toString());
                }
            }
        }).start();
    }

    /**
     * Same request as the call list's: the reply is parsed by message 3 as "|"-separated counts.
     */
    private void getProjectDataCount() {
        // Posts "projectid=…&user_id=…" through HttpUtil to the getProjectDataCount address built
        // from app_LinkAddress, and sends whatever text comes back as message 3, error text
        // included. An exception sends nothing and leaves the summary line as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());
                try {
                    String strParam = "projectid=" + mUser.getProjectId() + "&user_id=" + mUser.getId();
                    String strResult = HttpUtil.post(getString(R.string.app_LinkAddress) + "getProjectDataCount", "", strParam);
                    mHandler.obtainMessage(3, strResult).sendToTarget();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }).start();
    }

    //****************************
    //start*** 下载数据
    //****************************
    private void downloadData() {

        // The same uncalled request as btnNeedCall, ten numbers of type "0", but it leaves the
        // auto-call button's enabled state alone.
        new Thread(new Runnable() {
            @Override
            public void run() {

                UserInfo mUser = ((UserInfo)GCallListActivity.this.getApplication());

                String urlString = getString(R.string.app_WebAddress) +  "addons/cms/wxapp.project_group/phone_list";

                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("project_id", mUser.projectId);
                    // 0-未呼，1--已呼，6-不存在，7-有意向
                    formBuilder.add("type", "0"); // 0 -只取未呼
                    formBuilder.add("limit", "0");
                    formBuilder.add("count", "10");//一次取多少
                    formBuilder.add("user_id", mUser.id);
                    formBuilder.add("token", mUser.userToken);
                    formBuilder.add("_ajax", "1");

                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(urlString)
                            .post(formBuilder.build())
                            .addHeader("Content-Type", "application/json")
                            .build();

                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // The list reply goes to message 1, which keeps auto-calling when the
                        // status is "calling".
                        mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                    }
                    response.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    protected void onStart() {
        // Only the superclass work; the auto-call state lives in static fields and needs no setup
        // here.
        super.onStart();
    }

        @Override
        protected void onResume() {
            super.onResume();

            // 判断是从哪里回来的
            if( strAutoCallStatus.compareTo("nextone") == 0) {

                // Switched back to "calling" before dialing, so the next onRestart opens the
                // marking page again and the cycle repeats.
                strAutoCallStatus = "calling";
                int iRet = adapter.getNowCallItemPosition(); // 返回应显示项在列表中的ROWINDEX，小于0要下载数据

                // With no callable row, a new batch is downloaded; because the status is already
                // "calling", the list reply presses btnAutocall and dialing continues on its own.
                if( iRet < 0) {
                    downloadData();
                    return;
                }

                intListPhonePointer = iRet; // 把现在正在呼叫的位置点记下来，在电话拨号界面中做处理用

                // The row's details are shown before the call screen covers the activity.
                setTvInfo(iRet);

                CallOnePhone(Plist.get(iRet).getPhone());

                // The same dial, report, local mark and redraw sequence as the auto-call button
                // uses.
                setPhoneStatus(Plist.get(iRet).getId(), "2");
                Plist.get(iRet).setPhone_status("2");
                adapter.notifyItemChanged(iRet);
            }

            // The "off" state needs no action on resume.
            if( strAutoCallStatus.compareTo("off") == 0) {

            }
        }

        @Override
        protected void onPause() {
            // Nothing is paused here; a pending AutoCall post and running worker threads are not
            // touched.
            super.onPause();
        }

        @Override
        protected void onStop() {

            super.onStop();

        }

        @Override
        protected void onDestroy() {
            // Only the superclass work; the static list and auto-call state remain set after the
            // activity is destroyed.
            super.onDestroy();
        }

}
