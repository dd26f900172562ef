/*
 * Lists the current project's phone numbers and lets the user switch between three server-side
 * filters. Each filter button starts a thread that fetches a JSON list with a GET request and
 * hands the body to mHandler as message 1. On the main thread that body is parsed, replaces the
 * static list and is pushed into the adapter. A separate thread started in onCreate posts for the
 * project's counts, which message 3 shows. Tapping a row sets that entry's status to "1" in memory
 * and redraws it.
 */
package com.xc.huleme;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xc.bean.PhoneBean;
import com.xc.support.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProjectPhoneListActivity extends AppCompatActivity {
    private TextView tvMessage;
    private Button btnExit, btnProjectReport, btnSuccess, btnCalled, btnAllCall;
    private RecyclerView rvRecyclerView;

    private PhoneListAdapter adapter;
    /**
     * Static: one list shared by every instance of this screen. Each onCreate resets it to a new
     * empty list, and each download replaces it rather than merging into it.
     */
    public static List<PhoneBean> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_phone_list);
        tvMessage = findViewById(R.id.tv_project_phone_message);
        rvRecyclerView = findViewById(R.id.recycler_view_project_phone_list);
        btnExit = findViewById(R.id.btn_project_phone_exit);
        btnSuccess = findViewById(R.id.btn_project_phone_success);
        btnCalled = findViewById(R.id.btn_project_phone_called);
        btnAllCall = findViewById(R.id.btn_project_phone_all);
        list = new ArrayList<>();
        rvRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The adapter starts on the empty list; rows appear only after a filter button is pressed,
        // because onCreate fetches counts but no list.
        adapter = new PhoneListAdapter(list, this);
        rvRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(MyItemClickListener);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo globalVariable = (UserInfo) getApplication();
                        // The filter is a path segment: this button asks for phone_status 7, the
                        // success button for 6 and the all button for 0, each for the signed-in
                        // user and the current project.
                        String LinkUrl = getString(R.string.app_LinkAddress) + "getPhoneList/phone_status/7/user_id/" + globalVariable.getId() + "/projectid/" + globalVariable.getProjectId();
                        Log.e("Huleme", LinkUrl);
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(LinkUrl).build();
                            // A blocking call, made off the main thread; when the status is not
                            // successful nothing is sent, so the list keeps its old rows.
                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                // The body is read in full before close, because it cannot be read
                                // once the response is closed.
                                String jsonList = response.body().string();
                                Message msg = mHandler.obtainMessage(1, jsonList);
                                msg.sendToTarget();
                            }
                            response.close();
                        } catch (Exception e) {
                            // Network errors are only printed, and the screen shows no change.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo globalVariable = (UserInfo) getApplication();
                        // Same request as the called button, with phone_status 6.
                        String LinkUrl = getString(R.string.app_LinkAddress) + "getPhoneList/phone_status/6/user_id/" + globalVariable.getId() + "/projectid/" + globalVariable.getProjectId();
                        Log.e("Huleme", LinkUrl);
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(LinkUrl).build();
                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                String jsonList = response.body().string();
                                Message msg = mHandler.obtainMessage(1, jsonList);
                                msg.sendToTarget();
                            }
                            response.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        btnAllCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo globalVariable = (UserInfo) getApplication();
                        // Same request again, with phone_status 0.
                        String LinkUrl = getString(R.string.app_LinkAddress) + "getPhoneList/phone_status/0/user_id/" + globalVariable.getId() + "/projectid/" + globalVariable.getProjectId();
                        Log.e("Huleme", LinkUrl);
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(LinkUrl).build();
                            Response response = client.newCall(request).execute();
                            if (response.isSuccessful()) {
                                String jsonList = response.body().string();
                                Message msg = mHandler.obtainMessage(1, jsonList);
                                msg.sendToTarget();
                            }
                            response.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        //启动一个线程来完成所有的线路，通过handler来更新UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo globalVariable = (UserInfo) getApplication();
                String result = "";
                try {
                    String strParam = "projectid=" + globalVariable.getProjectId() + "&user_id=" + globalVariable.getId();
                    result = HttpUtil.post(getString(R.string.app_LinkAddress) + "getProjectDataCount", "", strParam);
                    Message msg = mHandler.obtainMessage(3, result);
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                //更新号码列表
                String jsonList = (String) msg.obj;
                // The body must be a JSON array of PhoneBean objects. Anything else is shown in a
                // toast, and the list stays as it is.
                List<PhoneBean> downloaded = CallListActivity.parsePhoneList(getApplicationContext(), jsonList);
                if (downloaded == null) return false;
                // The item listener below edits list by position, so list has to match the rows
                // the adapter shows; both are set from the same download here.
                list = downloaded;
                adapter.refreshData(list);
                // The toast reports the number of downloaded entries, e.g. 25 entries shows "25"
                // before its text.
                Toast.makeText(getApplicationContext(), list.size() + "条数据下载完成", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
            } else if (msg.what == 3) {
                String strTmp = (String) msg.obj;
                Log.e("Huleme", strTmp);
                // Three "|"-separated fields; an error text is shown as it is.
                String[] rs = strTmp.split("\\|");
                UserInfo globalVariable = (UserInfo) getApplication();
                if (rs.length < 3) {
                    tvMessage.setText("《" + globalVariable.getProjectName() + "》" + strTmp);
                    return false;
                }
                // e.g. "120|30|90" fills the three counts in order, wrapped after the project name
                // in 《》; any fields after the third are ignored.
                tvMessage.setText("《" + globalVariable.getProjectName() + "》数据总量" + rs[0] + ",已呼" + rs[1] + ",待呼" + rs[2]);
            } else if (msg.what == 4) {

            }
            return false;
        }
    });

    //适配器中的点击监听
    private PhoneListAdapter.OnItemClickListener MyItemClickListener = new PhoneListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, PhoneListAdapter.ViewName viewName, int position) {
            // Only the call button shows a toast, with the 1-based row number, e.g. position 0
            // shows 1.
            if (view.getId() == R.id.btn_phonelist_call) {
                Toast.makeText(ProjectPhoneListActivity.this, "标记  开发中" + (position + 1), Toast.LENGTH_SHORT).show();
            }
            // Every click, on any view of the row, sets the status to "1" in memory only; nothing
            // is sent to the server, and notifyItemChanged redraws just that row.
            list.get(position).setPhone_status("1");
            adapter.notifyItemChanged(position);
        }
    };

}
