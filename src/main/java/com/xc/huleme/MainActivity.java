/*
 * Shows the home screen and fills its project list. On create and on every resume, a worker thread
 * fetches the project list for the user id held by the UserInfo application object. It posts the
 * response body to mHandler on the main thread, which parses it into the static list and refreshes
 * the adapter. Tapping a row stores that project's id and name on UserInfo before opening the next
 * screen. Two header buttons build popup menus whose entries open WebActivity with a URL made from
 * the app_WebAddress string resource and a path; all but one of these URLs also carry the token
 * read from LoginInfo at the end of onCreate.
 */
package com.xc.huleme;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.xc.bean.ProjectListBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Home screen. It lists the user's projects fetched from the server and routes each menu entry to
 * a web page or an activity. The login token for web pages comes from the "LoginInfo"
 * preferences.
 */
public class MainActivity extends AppCompatActivity {

    private TextView tvMessage;
    private Button btnManager;
    private Button btnSetting;
    private Button btnTest;
    private Button btnWebHelp;
    private RecyclerView rvRecyclerView;

    private ProjectListAdapter adapter;
    /**
     * Replaced by a new menu on each press of either header button, so it holds only the most
     * recently opened one.
     */
    PopupMenu popupMenu = null;

    /**
     * Filled from LoginInfo at the end of onCreate and appended unencoded as the token query value
     * of the web URLs; it stays empty when no token is stored.
     */
    public String strUserToken="";

    /**
     * Static and replaced as a whole by mHandler with a fixed-size list over the parsed array, so
     * a row position in the click listener indexes the list the adapter was last given.
     */
    public static List<ProjectListBean> list;
    // 点击事件回调
    private ProjectListAdapter.OnItemClickListener MyItemClickListener = new ProjectListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, ProjectListAdapter.ViewName viewName, int position) {

            // The application object is the shared UserInfo state; the project id and name are set
            // before either screen starts, so the choice is in place when it opens.
            UserInfo userInfo = (UserInfo) getApplication();

            // 当前任务id
            userInfo.setProjectId(list.get(position).id);
            userInfo.setProjectName(list.get(position).name);

            switch (view.getId()) {
                case R.id.btn_projectlist_manager: // 管理项目列表
                    startActivity(new Intent(MainActivity.this, ProjectPhoneListActivity.class));
                    break;
                case R.id.btn_startproject: // 开始做任务
                    // Stops the background processes of the named package before calling starts;
                    // Android requires the KILL_BACKGROUND_PROCESSES permission for this call.
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.killBackgroundProcesses("com.emicnet.emicall");

                    Intent intent;
                    // Level 4 users get the sponsor web page instead of the call list; any other
                    // level, e.g. 1, opens CallListActivity.
                    if(userInfo.getUserLevel()==4){
                        intent = new Intent(MainActivity.this, WebActivity.class);
                        intent.putExtra("url",getString(R.string.app_WebAddress)+"index/webview/sponsor?token="+strUserToken);
                    }else {
                        intent = new Intent(MainActivity.this, CallListActivity.class);
                    }
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvMessage = findViewById(R.id.tv_message);
        rvRecyclerView = findViewById(R.id.recycler_view_projectlist);
        btnManager = findViewById(R.id.btn_main_manager);
        btnWebHelp = findViewById(R.id.btn_web_help);
        btnSetting = findViewById(R.id.btn_main_setting);
        btnTest = findViewById(R.id.btn_test);

        /*
        * 初始化各按钮状态
        * */
        btnManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to the pressed button and inflated anew on every press, so each press
                // shows a fresh menu.
                popupMenu = new PopupMenu(MainActivity.this,v);
                getMenuInflater().inflate(R.menu.main_project_menu,popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.menu_project_manager:
                                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/project/index?token="+strUserToken);
                                startActivity(intent);
                                break;
                            case R.id.menu_project_excel:
                                intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/index/helpImportFromExcel?token="+strUserToken);
                                startActivity(intent);
                                break;
                            case R.id.menu_project_photo:
                                intent = new Intent(MainActivity.this, PhotoActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.menu_project_web:
                                intent = new Intent(MainActivity.this, WebActivity.class);
                                // This help link carries no token and jumps to the qa4 anchor of
                                // the introduction page.
                                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/index/helpIntroduce#qa4");

                                startActivity(intent);
                                break;
                        }
                        // Returning true marks every click, matched or not, as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu = new PopupMenu(MainActivity.this,v);
                getMenuInflater().inflate(R.menu.main_popup_menu,popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.menu_main_pay:
                                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/webview/sponsor?token="+strUserToken);
                                startActivity(intent);
                                break;
                            case R.id.menu_main_callhelp:
                                intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/webview/contact?token="+strUserToken);
                                startActivity(intent);
                                break;
                            case R.id.menu_main_exit:
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("注销帐号的登录状态")
                                        .setMessage("是否完全退出您当前的帐号。")
                                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                SharedPreferences.Editor editor = getSharedPreferences("LoginInfo",
                                                        Context.MODE_PRIVATE).edit();
                                                // Clearing removes every LoginInfo key, not just the
                                                // token, including the SMS text saved under sendsms;
                                                // commit writes synchronously, so the store is
                                                // already empty when LoginActivity starts.
                                                editor.clear();
                                                editor.commit();
                                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                                // Finishing removes this screen, so Back from the
                                                // login screen does not return to the home screen of
                                                // the cleared account.
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                            // Cancel only dismisses the dialog and keeps the
                                            // login.
                                            public void onClick(DialogInterface dialog, int whichButton) {}
                                        }).create().show();
                                break;
                            case R.id.menu_main_setting:
                                intent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //测试用按钮
                Log.e("Huleme","for test测试");

                UserInfo userInfo = (UserInfo) getApplication();
                // Writes the calling settings held on UserInfo to the error log, then opens the
                // settings screen as the menu entry does.
                Log.e("Huleme",userInfo.getLocalToYun()+"|"+userInfo.getLocationCity()+"|"+userInfo.getDualSim()+"|"+userInfo.show_band_phone+"|"+userInfo.getYunPhone()+"|"+userInfo.getCallTimeSlot());
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        btnWebHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/webview/help?token="+strUserToken);
                startActivity(intent);
            }
        });

        // Starts empty, so the list shows no rows until the first download reaches mHandler.
        list = new ArrayList<>();
        // 1.获取RecyclerView控件，设置LayoutManager为LinearLayoutManager垂直显示
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        rvRecyclerView.setLayoutManager(layoutManager);

        // 2.创建Adapter，并将数据设置给它
        adapter = new ProjectListAdapter(list, MainActivity.this);
        // 注册点击内部控件事件
        rvRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(MyItemClickListener);

        // Runs before the token is read; the download uses only the user id, so this order does
        // not affect it.
        downloadProjectList();

        SharedPreferences prefLoginInfo = getSharedPreferences("LoginInfo", MODE_PRIVATE);
        strUserToken = prefLoginInfo.getString("userToken", "");
        String strNickname = prefLoginInfo.getString("username", "");
        // Puts the nickname in front of the greeting text from the layout; with no stored name,
        // the text starts with the comma.
        tvMessage.setText(strNickname+"，你好。"+tvMessage.getText());
    }


    // 下载项目列表数据
    private void downloadProjectList(){
        // A separate thread because execute() blocks, and Android refuses network calls on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo userInfo = (UserInfo) getApplication();
                // For example, a user id of 12 gives app_LinkAddress followed by
                // getProjectList/user_id/12.
                String strURL = getString(R.string.app_LinkAddress) + "getProjectList/user_id/"+userInfo.getId();

                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder().url(strURL).build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // Only a 2xx body is passed on, as message 1; any other status, or an
                    // exception, leaves the shown list as it is.
                    if (response.isSuccessful()) {
                        // string() reads the whole body here on the worker thread, so the handler
                        // receives a plain String.
                        mHandler.obtainMessage(1, response.body().string()).sendToTarget();
                    }
                    // Closing releases the connection; the body has already been read into the
                    // message.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Built during construction on the main thread, so it binds to the main looper and its
     * callback may touch views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                String strGetValue = (String) msg.obj;
                //把string转为json数组
                Gson gson = new Gson();
                // The body must be a top-level JSON array of projects. Anything else is shown in a
                // toast, and the list stays as it is.
                try {
                    ProjectListBean[] projectListBeans = gson.fromJson(strGetValue, ProjectListBean[].class);
                    // Arrays.asList wraps the parsed array without copying, giving a fixed-size
                    // list.
                    list = Arrays.asList(projectListBeans);
                } catch (JsonParseException | NullPointerException e) { // an error object, or an empty body
                    Toast.makeText(getApplicationContext(), "项目列表获取失败：" + strGetValue, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // After this call, the static field and the adapter hold the same new list.
                adapter.refreshData(list);

            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();

        // Fetches again each time the screen returns to the front, so project changes made on
        // other screens appear; on first start, this runs right after the fetch in onCreate.
        downloadProjectList();

    }
}
