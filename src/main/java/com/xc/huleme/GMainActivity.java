/*
 * Shows the signed-in user's project groups and a group notice, and starts the call list for a
 * chosen project. Two background threads post form requests with the user's id and token, and
 * their response bodies come back through mHandler on the main thread. Message code 1 carries the
 * project list JSON, which replaces GPlist and refreshes the adapter; code 2 carries group info,
 * whose name and notice are cut out into tvMessage. Both requests run from onCreate and again from
 * onResume, and a settings popup offers settings, logout and a help page.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.xc.bean.GProjectListBean;
import com.xc.bean.GProjectListJsonBean;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GMainActivity extends AppCompatActivity {


    private TextView tvMessage;
    private RecyclerView rvRecyclerView;
    private GProjectListAdapter adapter;
    PopupMenu popupMenu = null;
    private Button btnSetting;
    private Button btnManager;
    private Button btnWebHelp;
    private Button btnTest;

    /**
     * Static, and replaced wholesale by each project list response. The click listener indexes it
     * by adapter position, which stays in step because the same list is passed to refreshData.
     */
    public static List<GProjectListBean> GPlist;
    public String strUserToken = "";

    private GProjectListAdapter.OnItemClickListener MyItemClickListener =new GProjectListAdapter.OnItemClickListener(){
        @Override
        public void onItemClick(View view, GProjectListAdapter.ViewName viewName, int position) {

            // The chosen project's id and name are stored on the application object on every
            // click, before the view id is checked.
            UserInfo lu = (UserInfo)getApplication();
            lu.setProjectId(GPlist.get(position).id);
            lu.setProjectName(GPlist.get(position).name);

            switch (view.getId()) {
                case R.id.btn_gmain_startproject:
                    // Before the call list opens, background processes of the named package are
                    // killed, as the call list adapter also does.
                    ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses("com.emicnet.emicall");
                    Intent toCallListIntent = new Intent(GMainActivity.this, GCallListActivity.class);
                    startActivity(toCallListIntent);
                    break;
                default:
                    break;
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmain);
        tvMessage = findViewById(R.id.tv_gmain_message);
        rvRecyclerView = findViewById(R.id.recycler_view_gmain_projectlist);
        btnSetting = findViewById(R.id.btn_gmain_setting);
        btnTest = findViewById(R.id.btn_gmain_test);

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu = new PopupMenu(GMainActivity.this, view);
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.gmain_setting_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_main_setting:
                                Intent toSettingIntent = new Intent(GMainActivity.this, SettingsActivity.class);
                                startActivity(toSettingIntent);
                                break;
                            case R.id.menu_main_exit:
                                new AlertDialog.Builder(GMainActivity.this).setTitle("注销帐号的登录状态").setMessage("是否完全退出您当前的帐号。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logout clears every saved login value. commit writes
                                        // synchronously, so the preferences are already empty when
                                        // the login screen starts.
                                        SharedPreferences.Editor editor = getSharedPreferences("LoginInfo", MODE_PRIVATE).edit();
                                        editor.clear();
                                        editor.commit();
                                        Intent toLoginIntent = new Intent(GMainActivity.this, LoginActivity.class);
                                        startActivity(toLoginIntent);
                                        finish();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                                break;
                            case R.id.menu_main_callhelp:
                                Intent i = new Intent(GMainActivity.this, WebActivity.class);
                                // The help page URL is the configured base address plus the
                                // contact path, with the token read from preferences in onCreate
                                // appended as a query parameter.
                                i.putExtra("url", getString(R.string.app_WebAddress) + "index/webview/contact?token="+strUserToken);
                                startActivity(i);
                                break;
                            default:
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
            public void onClick(View view) {
                Log.e("Huleme","for test测试");
                UserInfo lu = (UserInfo)getApplication();
                // Writes the application's call-related settings to the error log, then opens
                // settings.
                Log.e("Huleme",lu.getLocalToYun()+"|"+lu.getLocationCity()+"|"+lu.getDualSim()+"|"+lu.show_band_phone+"|"+lu.getYunPhone()+"|"+lu.getCallTimeSlot());
                Intent toSettingIntent = new Intent(GMainActivity.this, SettingsActivity.class);
                startActivity(toSettingIntent);
            }
        });

        // 创建项目列表
        GPlist = new ArrayList<>();
        // 设置 RecyclerView 为纵向列表模式
        rvRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 构建列表视图的适配器对象
        adapter = new GProjectListAdapter(GPlist,this);
        // 设置 RecyclerView 的适配器
        rvRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(MyItemClickListener);


        // Both requests start before the token is read from preferences below, because they take
        // the token held on the application object instead.
        downloadProjectList();
        getGroupInfo();
        SharedPreferences sp = getSharedPreferences("LoginInfo", MODE_PRIVATE);
        strUserToken = sp.getString("userToken", "");
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                String strPlistJson = (String) message.obj;
                Gson gson = new Gson();
                GProjectListJsonBean GPlistJson = gson.fromJson(strPlistJson, GProjectListJsonBean.class);
                // The parsed data list replaces GPlist instead of filling the list made in
                // onCreate, so the adapter is handed the new list.
                GPlist = GPlistJson.data;
                adapter.refreshData(GPlist);
            } else if (message.what == 2) {
                String strJson = (String) message.obj;
                // Fields are cut out by hand rather than parsed. For
                // {"data":{"name":"T","notice":"N","status":1}} the key sits at 9 and the title
                // starts at 9+8=17, just after its opening quote. The title ends at 18, where ","
                // notice begins, and the notice starts 12 characters later at 30. It ends at 31
                // before "," status, which gives T and N.
                int intS1 = strJson.indexOf("\"name\":");
                // A missing key (index -1), or one found before index 2, stops here and leaves the
                // message unchanged.
                if(intS1 + 8 < 10) return false;
                int intE1 = strJson.indexOf("\",\"notice\":", intS1 + 8);
                if(intE1 < 10) return false;
                String strTitle = strJson.substring(intS1 + 8, intE1);
                int intS2 = intE1 + 12;
                // The status search starts at the beginning of the string, not after the notice,
                // so it depends on status coming after notice.
                int intE2 = strJson.indexOf("\",\"status\"");
                if(intE2 < 10) return false;
                String strInfo = strJson.substring(intS2 , intE2);
                UserInfo lu = (UserInfo)getApplication();
                // Shows the title, then the user name with a greeting, then the notice.
                tvMessage.setText(strTitle + "|" + lu.username + "，你好。" + strInfo);
            }
            return false;
        }
    });

    private void downloadProjectList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo lu = (UserInfo)getApplication();
                // The endpoint is the base address resource plus a fixed path; the group info
                // request differs only in its path and message code.
                String RemoteURL = getString(R.string.app_WebAddress)+"addons/cms/wxapp.project_group/index";
                try {
                    // This runs off the main thread because execute blocks until the response
                    // arrives. A new client is built on each call.
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("user_id", lu.id);
                    formBody.add("token", lu.userToken);
                    formBody.add("_ajax", "1");
                    Request request = new Request.Builder()
                            .url(RemoteURL)
                            .post(formBody.build())
                            .addHeader("Content-Type", "application/json")
                            .build();
                    Response response = client.newCall(request).execute();
                    // Only successful responses are forwarded. Failures and exceptions are only
                    // printed, which leaves the list as it was.
                    if (response.isSuccessful()) {
                        String jsonData = response.body().string();
                        // The message carries the body to the main thread, where the handler
                        // updates the adapter and views.
                        mHandler.obtainMessage(1, jsonData).sendToTarget();
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void getGroupInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo lu = (UserInfo)getApplication();
                String RemoteURL = getString(R.string.app_WebAddress)+"addons/cms/wxapp.project_group/group_info";
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("user_id", lu.id);
                    formBody.add("token", lu.userToken);
                    formBody.add("_ajax", "1");
                    Request request = new Request.Builder()
                            .url(RemoteURL)
                            .post(formBody.build())
                            .addHeader("Content-Type", "application/json")
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String jsonData = response.body().string();
                        // Code 2 selects the group-info branch in mHandler.
                        mHandler.obtainMessage(2, jsonData).sendToTarget();
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so the first display sends each request twice.
        downloadProjectList();
        getGroupInfo();
    }
}
