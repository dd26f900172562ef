/*
 * Shows a project's phone list in a RecyclerView, places calls in one of several call modes, and
 * runs an auto-dial cycle that spans leaving for the dialer and coming back. Buttons, menu items
 * and onCreate start background threads that fetch a list or counts over HTTP and post the reply
 * to mHandler with a code: 1 shows a list, 2 shows it and writes it into the contacts, 3 shows
 * counts, and 4 reloads after a server reset. The list is replaced and the adapter refreshed
 * there, on the main thread. Auto-dial is a state machine in strAutoCallStatus: "calling" becomes
 * "marking" in onRestart, which opens MarkPhoneActivity, and a "nextone" status found in onResume
 * dials the next row. Each dial goes through CallOnePhone, then reports status "2" to the server
 * and marks the row locally.
 */
package com.xc.huleme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.xc.bean.PhoneBean;
import com.xc.support.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CallListActivity extends AppCompatActivity {
    /**
     * Read from the "LoginInfo" preferences at the end of onCreate and appended to the menu's web
     * addresses; it is empty if no token was stored.
     */
    public String strUserToken = "";
    private TextView tvMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_list);
        tvMessage = findViewById(R.id.tv_message);
        tvInfo = findViewById(R.id.tv_calllist_info);
        rvRecyclerView = findViewById(R.id.recycler_view);
        btnExit = findViewById(R.id.btn_calllist_exit);
        btnAutocall = findViewById(R.id.btn_calllist_autocall);
        btnCalled = findViewById(R.id.btn_calllist_called);
        btnNeedCall = findViewById(R.id.btn_calllist_needcall);
        btnMark = findViewById(R.id.btn_calllist_mark);
        btnPopup= findViewById(R.id.btn_calllist_popup);

        // The list must exist before the adapter is built on it; mHandler later swaps in each
        // downloaded list and hands it to the adapter through refreshData.
        list = new ArrayList<>();

        rvRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CallListAdapter(list, this);
        rvRecyclerView.setAdapter(adapter);
        // One listener serves every clickable view in a row and branches on the clicked view's id.
        adapter.setOnItemClickListener(MyItemClickListener);

        UserInfo myApp = (UserInfo) getApplication();
        intCallTimeSlot = myApp.getCallTimeSlot();

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallListActivity.this.finish();
            }
        });
        //自动拨号
        btnAutocall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative position means the adapter has no row left to call; the pending list
                // is downloaded instead, and the user has to press again once rows arrive.
                int nowCallItemPosition = adapter.getNowCallItemPosition();
                if(nowCallItemPosition < 0){
                    tvMessage.setText("数据下载，有数据后请再按一次右边按扭开始");
                    downloadData();
                    return;
                }
                // The status has to be "calling" before the dialer opens, because onRestart uses
                // it on return to start the marking step.
                strAutoCallStatus = "calling";
                intListPhonePointer = adapter.getNowCallItemPosition();
                // The server update runs asynchronously and its result is not checked, so the row
                // is marked "2" locally and redrawn at once, whatever the server answers.
                CallOnePhone(list.get(intListPhonePointer).getPhone());
                setPhoneStatus(list.get(intListPhonePointer).getId(), "2");
                list.get(intListPhonePointer).setPhone_status("2");
                adapter.notifyItemChanged(intListPhonePointer);// 没有这个拨打号码就不变啊
            }
        });
        //获取需要拨打的电话
        btnNeedCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pending list (status 0) can be auto-dialed; the called and intent lists
                // turn the auto-call button off.
                btnAutocall.setEnabled(true);

                // execute() blocks, so the request runs on its own thread and the reply text goes
                // to mHandler, which changes the list on the main thread.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        UserInfo myApp = (UserInfo) getApplication();
                        String url_get_data = getString(R.string.app_LinkAddress)+"getPhoneList/phone_status/0/user_id/"+myApp.getId()+"/projectid/"+myApp.getProjectId() ;
                        try{
                            OkHttpClient okClient = new OkHttpClient();
                            Request request = new Request.Builder().url(url_get_data).build();
                            Response response = okClient.newCall(request).execute();
                            if(response.isSuccessful()){
                                // The body is read to a string before close; message 1 replaces
                                // the shown list with these rows.
                                mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                            }
                            response.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        //获取已拨打的电话
        btnCalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAutocall.setEnabled(false);

                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        UserInfo myApp = (UserInfo) getApplication();
                        // Same request as the pending list, with status 1 selecting rows already
                        // called.
                        String url_get_data = getString(R.string.app_LinkAddress)+"getPhoneList/phone_status/1/user_id/"+myApp.getId()+"/projectid/"+myApp.getProjectId() ;
                        try{
                            OkHttpClient okClient = new OkHttpClient();
                            Request request = new Request.Builder().url(url_get_data).build();
                            Response response = okClient.newCall(request).execute();
                            if(response.isSuccessful()){
                                mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                            }
                            response.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        //获取有意向的电话
        btnMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent rows are only shown or exported, not auto-dialed.
                btnAutocall.setEnabled(false);
                // The address-book flag routes this one fetch, so a failed or empty fetch can't
                // leave it set for a later press.
                final boolean addingAddressBook = strMenuDoing.compareTo("addingAddressBook") == 0;
                strMenuDoing = "none";

                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        UserInfo myApp = (UserInfo) getApplication();
                        // Status 7 is the value setTvInfo labels as intent.
                        String url_get_data = getString(R.string.app_LinkAddress)+"getPhoneList/phone_status/7/user_id/"+myApp.getId()+"/projectid/"+myApp.getProjectId() ;
                        try{
                            OkHttpClient okClient = new OkHttpClient();
                            Request request = new Request.Builder().url(url_get_data).build();
                            Response response = okClient.newCall(request).execute();
                            if(response.isSuccessful()){
                                // The address-book flag decides the message. What 2 writes the
                                // fetched numbers into the contacts, and 1 only shows them.
                                if(addingAddressBook){
                                    // The body string is read inside each branch because a
                                    // response body can be read only once.
                                    mHandler.obtainMessage(2, response.body().string()).sendToTarget();
                                }else {
                                    mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                                }
                            }
                            response.close();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        //菜单
        btnPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built and inflated on every press, and its listener reads the
                // current application values each time.
                popupMenu = new PopupMenu(CallListActivity.this, view);
                getMenuInflater().inflate(R.menu.calllist_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        UserInfo myApp = (UserInfo) getApplication();
                        // 在这里监听菜单项的点击事件
                        switch (menuItem.getItemId()) {
                            case R.id.menu_calllist_info:
                                Intent intent = new Intent(CallListActivity.this, WebActivity.class);
                                // The info page opens in WebActivity with the token, user id and
                                // project id as query parameters.
                                String strUrl = getString(R.string.app_WebAddress) + "index/project/info?token=" + strUserToken +"&user_id="+myApp.getId()+"&projectid="+myApp.getProjectId();
                                intent.putExtra("url", strUrl);
                                startActivity(intent);
                                break;
                            case R.id.menu_calllist_photo_in :
                                Intent it = new Intent(CallListActivity.this, PhotoActivity.class);
                                startActivity(it);
                                break;
                            case R.id.menu_calllist_excel_in :
                                Intent it1 = new Intent(CallListActivity.this, WebActivity.class);
                                String strUrl1 = getString(R.string.app_WebAddress) + "index/index/helpImportFromExcel?token=" + strUserToken;
                                it1.putExtra("url", strUrl1);
                                startActivity(it1);
                                break;
                            case R.id.menu_calllist_reprot :
                                // Unlike the info and Excel pages, the report goes to an outside
                                // browser through ACTION_VIEW with the browsable category.
                                Intent it2 = new Intent(Intent.ACTION_VIEW);
                                it2.addCategory(Intent.CATEGORY_BROWSABLE);
                                String strUrl2 = getString(R.string.app_WebAddress) + "index/project/report?token=" + strUserToken +"&user_id="+myApp.getId()+"&projectid="+myApp.getProjectId();
                                Uri uri2 = Uri.parse(strUrl2);
                                it2.setData(uri2);
                                startActivity(it2);
                                break;
                            case R.id.menu_calllist_type:
                                // Maps the stored call type to its index in single_list so the
                                // dialog opens with the current mode checked; anything unmatched,
                                // such as "直呼", stays at 0. The "+" test comes before the "和多号"
                                // and "双卡" tests because "双卡+和多号" contains all three, so it gives
                                // 4 while plain "双卡" gives 3.
                                int intTempCallType = 0;
                                String strTempCallType = myApp.getCallType();
                                if(strTempCallType.indexOf("云总机")>-1){intTempCallType = 2;}
                                else if(strTempCallType.indexOf("+")>-1){intTempCallType = 4;}
                                else if(strTempCallType.indexOf("和多号")>-1){intTempCallType = 1;}
                                else if(strTempCallType.indexOf("双卡")>-1){intTempCallType = 3;}

                                Log.e("Huleme","strTempCallType"+strTempCallType);
                                Log.e("Huleme","intTempCallType"+intTempCallType);

                                final String[] single_list = {"手机卡直呼","和多号","云总机","双卡轮呼","双卡+和多号"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(CallListActivity.this);
                                builder.setTitle("当前是 "+ myApp.getCallType() + " 模式，你准备切换到哪种模式？");
                                // The listener fires on the first tap, so picking a mode applies
                                // and saves it without a confirm button.
                                builder.setSingleChoiceItems(single_list, intTempCallType, new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String strCallType = single_list[which];
                                        Toast.makeText(CallListActivity.this, "已经改为了"+strCallType, Toast.LENGTH_SHORT).show();
                                        UserInfo myApp = (UserInfo) getApplication();
                                        // Maps the chosen label back to a stored call type in the
                                        // same order: "手机卡直呼" becomes "直呼", "双卡+和多号" is caught by
                                        // "+" before its "和多号" and "双卡" parts, and "双卡轮呼" becomes
                                        // "双卡" and switches the dual-SIM flag on, which
                                        // CallOnePhone reads in that mode.
                                        if(strCallType.indexOf("直呼")>-1){
                                            myApp.setCallType("直呼");
                                        }else if(strCallType.indexOf("云总机")>-1){
                                            myApp.setCallType("云总机");
                                        }else if(strCallType.indexOf("+")>-1){
                                            myApp.setCallType("双卡+和多号");
                                        }
                                        else if(strCallType.indexOf("和多号")>-1){
                                            myApp.setCallType("和多号");
                                        }
                                        else if(strCallType.indexOf("双卡")>-1){
                                            myApp.setCallType("双卡");
                                            myApp.setDualSim(true);
                                        }
                                        // Saves the new mode under "calltype" in the same
                                        // preferences file that holds the token; commit writes it
                                        // synchronously before the dialog closes.
                                        SharedPreferences loginInfo = getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = loginInfo.edit();
                                        editor.putString("calltype", myApp.getCallType());
                                        editor.commit();
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                                break;
                            case R.id.menu_calllist_change_to_need_call:
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(CallListActivity.this);
                                builder2.setTitle("已呼改未呼");
                                builder2.setMessage("把当前呼过但是没有意向的数据，标记为未呼数据，重新外呼？-- 有意向的不会改未呼");
                                builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //在服务器里修改，然后点击未呼，手动加载
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UserInfo myApp = (UserInfo) getApplication();
                                                try {
                                                    String thread_param = "projectid=" + myApp.getProjectId()+"&user_id="+myApp.getId();
                                                    String thread_result = HttpUtil.post(getString(R.string.app_LinkAddress)+"setPhoneToZero", "", thread_param);
                                                    // Any reply that contains "ok" anywhere counts as
                                                    // success; any other reply is dropped without a
                                                    // message.
                                                    if(thread_result.indexOf("ok")>-1){
                                                        mHandler.obtainMessage(4, thread_result).sendToTarget();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                });
                                builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                AlertDialog dialog2 = builder2.create();
                                dialog2.show();
                                break;
                            case R.id.menu_calllist_wantto_address_book:
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(CallListActivity.this);
                                builder3.setTitle("有意向的号码，写入通信录");
                                builder3.setMessage("将 意向号码，写入你的通信录，方便加微信和查看。通信录已存在的相同号码不会再导入，姓名前会标一个A。");
                                builder3.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // performClick runs the mark button's handler
                                        // synchronously, which reads this flag into its own fetch
                                        // and clears it right away.
                                        strMenuDoing = "addingAddressBook";
                                        btnMark.performClick();
                                    }
                                });
                                builder3.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                AlertDialog dialog3 = builder3.create();
                                dialog3.show();
                                break;

                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Both requests run on separate threads, so the count reply (message 3) and the list reply
        // (message 1) can arrive in either order.
        getProjectDataCount();
        downloadData();

        SharedPreferences loginInfo = getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        // The token is read after the listeners are set but still inside onCreate, so it is in
        // place before any menu press can use it.
        strUserToken = loginInfo.getString("userToken", "");
    }
    private RecyclerView rvRecyclerView;
    private Button btnExit;
    private Button btnAutocall;
    private Button btnCalled;
    private Button btnNeedCall;
    private Button btnMark;
    private Button btnPopup;

    /**
     * Static, so it outlives this activity instance; each download swaps in a new fixed-size list
     * from parsePhoneList.
     */
    public static List<PhoneBean> list = null;// 创建一个联系人集合
    private CallListAdapter adapter;
   private TextView tvInfo;
    /**
     * Besides "none", the only value set here is "addingAddressBook", by the contacts menu item
     * just before it presses the mark button.
     */
    public static String strMenuDoing = "none";
    /**
     * Index of the row being worked on; set by the detail button, the auto-call button and
     * onResume.
     */
    public static int intListPhonePointer = 0;
    public static String strProjectId = "0";
    /**
     * Number of the latest call or detail view, set in CallOnePhone and by the detail button.
     */
    public static String strCallingPhone = "";
    //有可能要拨多张卡
    private static final String[] dualSimTypes={"subscription","Subscription","com.android.phone.extra.slot","phone",
            "com.android.phone.DialingMode","simId","simnum","phone_type","simSlot"};
    /**
     * Toggles between 0 and 1 after each dual-SIM call; it is static, so the turn carries over
     * between instances.
     */
    private static int intSimNo = 0;    //轮流拨打时下一次使用的sim卡序号
    /**
     * Incremented before use and wrapped to 1 when it passes the configured count; with a count of
     * 3 the calls use 2, 3, 1, 2 and so on.
     */
    private static int intHeDuoHaoNo = 1;    //轮流使用的和多号序号

    /**
     * Moves from "calling" to "marking" in onRestart; onResume turns "nextone" back into
     * "calling", or into "off" when no row is left.
     */
    static public String strAutoCallStatus ="off"; // off, calling, marking, nextone
    PopupMenu popupMenu = null;

    /**
     * Built when the activity is constructed, so it is tied to the main thread's looper, and the
     * runnable can touch views.
     */
    Handler handlerAutoCall = new Handler();
    Runnable AutoCall = new Runnable() {
        @Override
        public void run() {
            //拨打电话，设为已拨
            int nowCallItemPosition = adapter.getNowCallItemPosition();
            if(nowCallItemPosition == -2){
                tvMessage.setText("没有可拨打的数据，暂停了，重新添加数据");
                handlerAutoCall.removeCallbacks(AutoCall);
                return;
            }
            if(nowCallItemPosition == -1){
                tvMessage.setText("现在显示的数据呼完了，暂停了，请点击自动拨打获取数据");
                handlerAutoCall.removeCallbacks(AutoCall);
                return;
            }
            CallOnePhone(list.get(nowCallItemPosition).getPhone());
            setPhoneStatus(list.get(nowCallItemPosition).getId(), "2");
            list.get(nowCallItemPosition).setPhone_status("2");
            adapter.notifyItemChanged(nowCallItemPosition);// 没有这个拨打号码就不变啊

            //间隔后再拨打下一个
            handlerAutoCall.postDelayed(this, 5000);
        }

    };

    // 这里是adapter的内容侦听器点击事件
    private  CallListAdapter.OnItemClickListener MyItemClickListener = new CallListAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(View view, CallListAdapter.ViewName viewName, int position) {
            // 根据你所点击的名称触发布局绑定的点击事件
            switch (view.getId()){
                case R.id.btn_detail:
                    // The pointer and number are stored in the statics before MarkPhoneActivity
                    // starts; the row turns "2" locally but no server update is sent here.
                    intListPhonePointer = position;
                    strCallingPhone = list.get(intListPhonePointer).getPhone();

                    list.get(intListPhonePointer).setPhone_status("2");
                    adapter.notifyItemChanged(intListPhonePointer);// 没有这个拨打号码就不变啊

                    Intent intent = new Intent(CallListActivity.this, MarkPhoneActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_mark:
                    //电话拨号
                    UserInfo myApp = (UserInfo) getApplication();
                    // For level-1 users the sponsor page opens before the call when the count
                    // modulo 20 is 15, that is on counts 15, 35, 55 and so on.
                    if (myApp.getUserLevel() == 1){
                        if (myApp.getCallCount() % 20 == 15){//看网页
                            Intent it = new Intent(CallListActivity.this, WebActivity.class);
                            String strUrl = getString(R.string.app_WebAddress) + "index/webview/sponsor?token=" + myApp.getUserToken();
                            it.putExtra("url", strUrl);
                            startActivity(it);
                        }
                    }

                    CallOnePhone(list.get(position).getPhone());
                    setPhoneStatus(list.get(position).getId(), "2");
                    list.get(position).setPhone_status("2");
                    adapter.notifyItemChanged(position);// 没有这个拨打号码就不变啊
                    //这个要放在最后存盘
                    myApp.CallCountAddOne();
                    break;
                default:
                    // Any other view in the row fills the info line with that row's details.
                    setTvInfo(position);
            }
        }
    };

    /**
     * Built without a Looper argument while the activity is constructed, so messages from worker
     * threads run on the main thread. Every branch returns false.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                String lstSt = (String) msg.obj;

                // This replaces the static list, so the adapter has to be handed the new
                // reference.
                List<PhoneBean> downloaded = parsePhoneList(getApplicationContext(), lstSt);
                // On a failed parse the toast has already shown the reply, and the earlier list
                // stays in place.
                if (downloaded == null) return false;
                list = downloaded;

                adapter.refreshData(list);
                int PhoneCount = list.size();
                Toast toast = Toast.makeText(getApplicationContext(), PhoneCount+"条数据下载完成", Toast.LENGTH_SHORT);
                toast.show();

                // Shows the first row's details; setTvInfo handles an empty download by checking
                // emptiness before indexing.
                setTvInfo(0);

            } else if (msg.what == 2) {
                String lstSt = (String) msg.obj;

                List<PhoneBean> downloaded = parsePhoneList(getApplicationContext(), lstSt);
                if (downloaded == null) return false;
                list = downloaded;

                adapter.refreshData(list);
                int PhoneCount = list.size();
                Toast toast = Toast.makeText(getApplicationContext(), PhoneCount+"条数据下载完成", Toast.LENGTH_SHORT);
                toast.show();
                // Message 2 comes only from the address-book action.
                if(PhoneCount >0){
                    Log.e("Huleme",strMenuDoing + PhoneCount);
                    for(int i=0;i<PhoneCount;i++){
                        // A row with no nickname is saved under its number. Either way the name
                        // gets an "A" prefix, so a nickname N becomes "AN".
                        if(list.get(i).getNick_name().length()<1){
                            insertPhone("A"+list.get(i).getPhone(), list.get(i).getPhone());
                        }else{
                            insertPhone("A"+list.get(i).getNick_name(), list.get(i).getPhone());
                        }
                    }
                    toast = Toast.makeText(getApplicationContext(), PhoneCount+"个号码写入通信录，重复号码不会再写。", Toast.LENGTH_SHORT);
                    toast.show();
                }

                Log.e("Huleme",strMenuDoing);

            }else if(msg.what == 3) {
                String taskResult = (String) msg.obj;
                // The reply holds four "|"-separated fields: total, called, pending and intent; an
                // error text is shown as it is. The pipe is escaped because split takes a regex and
                // a bare "|" would match between every character.
                String data1[] = taskResult.split("\\|");

                UserInfo myApp = (UserInfo) getApplication();
                // strProjectId is refreshed from the application on every count reply, including
                // error replies.
                strProjectId = myApp.getProjectId();
                // A reply such as "100|40|55|5" gives four fields, shown as total 100, called 40,
                // pending 55 and intent 5; fewer fields means error text.
                if(data1.length < 4){
                    tvMessage.setText(myApp.getProjectName()+"："+taskResult);
                    return false;
                }
                tvMessage.setText(myApp.getProjectName()+"：数据总量"+data1[0]+",已呼"+data1[1]+",待呼"+data1[2]+"，意向"+data1[3]);
            }else if(msg.what == 4) {
                // Sent after a successful server reset: the counts are fetched again, and pressing
                // the pending button loads the rows that are now uncalled.
                getProjectDataCount();
                btnNeedCall.performClick();
            }
            return false;
        }
    });

    /**
     * The rows of a downloaded phone list, or null when the reply is an error object or empty;
     * that reply is then shown in a toast. Arrays.asList gives a fixed-size list: items can be
     * changed, but add or remove throws.
     */
    static List<PhoneBean> parsePhoneList(Context context, String strJson) {
        try {
            // An empty JSON array gives an empty list, not null. A null body makes asList throw
            // NullPointerException, which the catch below handles.
            return Arrays.asList(new Gson().fromJson(strJson, PhoneBean[].class));
        } catch (JsonParseException | NullPointerException e) {
            // Callers run on the main thread through mHandler, so the toast can be shown from
            // here.
            Toast.makeText(context, "数据下载失败：" + strJson, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    //调用拨打电话的方法
    @SuppressLint("MissingPermission")
    private void CallOnePhone(String strRealPhone){
        Intent intent;
        UserInfo myApp = (UserInfo) getApplication();

        String strCallType = myApp.getCallType();
        String strHeDuo_HaoNumber = myApp.getHeduohaoNumber();
        Log.e("Huleme", "heduohao sum"+myApp.getHeduohaoNumber());

        Uri data = null;
        // This mode uses ACTION_DIAL, which opens the dialer with the number filled in and leaves
        // the call to the user; the other modes use ACTION_CALL and call right away.
        if(strCallType.compareTo("云总机") == 0){
            data = Uri.parse("tel:" + strRealPhone);
            intent = new Intent(Intent.ACTION_DIAL, data);
        }else if(strCallType.compareTo("和多号") == 0){

            // The configured count must be numeric, since parseInt throws on anything else; a
            // count of 1 keeps the index at 1.
            int intHeDuoHao = Integer.parseInt(strHeDuo_HaoNumber);
            intHeDuoHaoNo++;
            if(intHeDuoHaoNo > intHeDuoHao){
                intHeDuoHaoNo = 1;
            }
            // The index is placed between the fixed prefix and the number, so index 2 and number N
            // dial "12583" + "2" + N.
            data = Uri.parse("tel:12583"+intHeDuoHaoNo+strRealPhone);
            intent = new Intent(Intent.ACTION_CALL, data);
        }else if(strCallType.compareTo("双卡") == 0 ){//双卡轮流拨号

            data = Uri.parse("tel:" + strRealPhone);
            intent = new Intent(Intent.ACTION_CALL, data);

            Log.e("Huleme", "callactive intSimNo here" );

            // SIM extras are added only when the dual-SIM flag is on; each key in dualSimTypes
            // gets the same slot index.
            if(myApp.getDualSim()){
                for(int i=0;i<dualSimTypes.length;i++){
                    intent.putExtra(dualSimTypes[i], intSimNo);
                }
                // Toggles the slot after the call, so calls go to slot 0, 1, 0 and so on.
                intSimNo++;
                if(intSimNo > 1){
                    intSimNo = 0;
                }
                Log.e("Huleme", "callactive intSimNo"  + intSimNo);
             }

        }else if(strCallType.indexOf("+")>0){  //轮流双卡和多号

            //多个卡轮流和多号
            int intHeDuoHao = Integer.parseInt(strHeDuo_HaoNumber);
            intHeDuoHaoNo++;
            if(intHeDuoHaoNo > intHeDuoHao){
                intHeDuoHaoNo = 1;
            }
            data = Uri.parse("tel:12583"+intHeDuoHaoNo+strRealPhone);
            intent = new Intent(Intent.ACTION_CALL, data);

            Log.e("Huleme", "双卡+和多号++++++"+ intSimNo);

                // This mode adds the SIM extras without checking the dual-SIM flag, and moves both
                // counters on every call. With a count of 2 and fresh statics, the first call uses
                // index 2 on slot 0 and the next uses index 1 on slot 1.
                for(int i=0;i<dualSimTypes.length;i++){
                    intent.putExtra(dualSimTypes[i], intSimNo);
                }
                intSimNo++;
                if(intSimNo > 1){
                    intSimNo = 0;
                }
        }else {
            data = Uri.parse("tel:" + strRealPhone);
            intent = new Intent(Intent.ACTION_CALL, data);
        }

        Log.e("Huleme", "callactive calltype" + strCallType);

        // Adds FLAG_ACTIVITY_NEW_TASK so the dialer starts in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // The call-out time is taken just after the dialer is launched; onRestart records
        // dateCalledTime on return.
        dateCalloutTime = System.currentTimeMillis();
        strCallingPhone = strRealPhone;

        //数据库记下来拨打的号码
        DbHelper helper = new DbHelper(this);
        helper.CallLogOnePhoneInsert(strRealPhone);
        helper.close();
    }

    /**
     * position must be a valid index when the list is not empty. Status "7" shows as intent and "0"
     * adds nothing. Any other value shows as called.
     */
    private void setTvInfo(int position) {
        if (list.isEmpty()) {
            tvInfo.setText("没有数据");
        }else{
            String info = "号码："+list.get(position).getPhone()+"|称呼："+list.get(position).getNick_name()+"|信息："+list.get(position).getInfo()+"\r\n加入时间："+list.get(position).getAdd_time();
            if(list.get(position).getPhone_status().compareTo("7")==0){
                info = info+"|有意向";
            } else if(list.get(position).getPhone_status().compareTo("0")==0){
                info = info+" ";
            }else{
                info = info+"|已呼";
            }
            // The call time is shown only when the update time is longer than two characters, so
            // short placeholder values are left out.
            if(list.get(position).getUpdate_time().length()>2){
                info = info+"|呼叫时间："+list.get(position).getUpdate_time();
            }
            tvInfo.setText(info);
        }
    }
    /**
     * Sends the new status asynchronously and ignores the outcome, both failure and reply. Callers
     * update the local row themselves.
     */
    private void setPhoneStatus(String strPhoneId, String strNewStatus) {
        OkHttpClient okClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(getString(R.string.app_LinkAddress)+"setPhoneStatus/strPhoneId/"+strPhoneId+"/phone_status/"+strNewStatus)
                .build();
        Call call = okClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                 if(response.isSuccessful()){
                 }
                 // The response is closed whether or not the request succeeded, which frees its
                 // connection.
                 response.close();
            }
        });
    }
    //把号码写进通信录，方便加微信
    private void insertPhone(String strPeopleName, String strPhoneNumber) {
        //插入手机联系人之前要先添加一个空记录来获取系统返回的rawContractId，然后在添加其他数据
        ContentValues values = new ContentValues();
        Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // This id links the two data rows below to the new raw contact.
        long rawContactId = ContentUris.parseId(rawContactUri);
        //清空values，准备下一次数据的添加操作
        values.clear();
        //往data表插入姓名数据
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        // 设置内容类型
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // 设置联系人名字
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, strPeopleName);
        // The whole name, prefix included, is stored as the given name.
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        //往data表插入电话号码数据
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        //设置内容类型
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        //设置电话号码
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, strPhoneNumber);
        //设置联系人类型为手机
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The reply is posted as message 3 whatever it holds; the handler decides between the
     * four-field count and plain error text.
     */
    private void getProjectDataCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo myApp = (UserInfo) getApplication();
                try {
                    String thread_param = "projectid=" + myApp.getProjectId()+"&user_id="+myApp.getId();
                    String thread_result = HttpUtil.post(getString(R.string.app_LinkAddress)+"getProjectDataCount", "", thread_param);
                    mHandler.obtainMessage(3, thread_result).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same request as the pending button (status 0), used on create and by the auto-call button
     * when no row is callable.
     */
    private void downloadData(){
        //没有数据就自动加载一次
        new Thread(new Runnable(){
            @Override
            public void run() {
                UserInfo myApp = (UserInfo) getApplication();
                String url_get_data = getString(R.string.app_LinkAddress)+"getPhoneList/phone_status/0/user_id/"+myApp.getId()+"/projectid/"+myApp.getProjectId() ;
                try{
                    OkHttpClient okClient = new OkHttpClient();
                    Request request = new Request.Builder().url(url_get_data).build();
                    Response response = okClient.newCall(request).execute();
                    if(response.isSuccessful()){
                        mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                    }
                    response.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Set in onRestart when auto-dial returns from a call.
     */
    public static long dateCalledTime = 0;
    public static long dateCalloutTime = 0;
    /**
     * Default 5; onCreate replaces it with the application's value.
     */
    public static int intCallTimeSlot = 5;//每次拨号间隔。
    @Override
    protected void onRestart() {
        super.onRestart();
        //由拨打电话，回来吧。
        if(strAutoCallStatus.compareTo("calling") == 0){
            dateCalledTime = System.currentTimeMillis();
            strAutoCallStatus = "marking";//打电话回来

            Intent intent = new Intent(CallListActivity.this, MarkPhoneActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // If no callable item is left, the status turns "off" and nothing is dialed.
        if(strAutoCallStatus.compareTo("nextone") == 0){
            // Set back to "calling" before dialing, so the next onRestart again opens the marking
            // screen.
            strAutoCallStatus = "calling";

            // A negative position from the adapter ends the cycle; the counts shown use the size
            // of the current list.
            int nowCallItemPosition = adapter.getNowCallItemPosition();
            if(nowCallItemPosition < 0){
                strAutoCallStatus = "off";
                tvMessage.setText(list.size()+"条数据呼叫完毕，请退出再进入获取数据");
                Toast.makeText(getApplicationContext(), list.size()+"条数据呼叫完毕", Toast.LENGTH_SHORT).show();
                return;
            }

            // The pointer and info line are updated before the call, so both show the row being
            // dialed.
            intListPhonePointer = nowCallItemPosition;
            setTvInfo(nowCallItemPosition);
            CallOnePhone(list.get(nowCallItemPosition).getPhone());
            setPhoneStatus(list.get(nowCallItemPosition).getId(), "2");
            list.get(nowCallItemPosition).setPhone_status("2");
            adapter.notifyItemChanged(nowCallItemPosition);// 没有这个拨打号码就不变啊
        }
        if(strAutoCallStatus.compareTo("off") == 0){

        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
