/*
 * Shows the marking screen after an outbound call, where the user tags how the number went, can
 * text it, and then moves on or stops. onCreate works out the talk time from call timestamps held
 * in GCallListActivity. For calls over 95 seconds it pauses for a manual choice; otherwise it
 * starts markTimer, which presses Next by itself. It also shows today's call counts from DbHelper.
 * Any touch on the note, a checkbox or the SMS button cancels that countdown. Close uploads the
 * marks through updatePhoneInfo, and Next does so only when the shared
 * GCallListActivity.strAutoCallStatus is not "off"; updatePhoneInfo collects the marks into the
 * static upStr fields and posts them from a worker thread.
 */
package com.xc.huleme;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class GMarkPhoneActivity extends AppCompatActivity {

    Button btnClose;
    Button btnNext;
    EditText editMarkInfo;
    CheckBox cbxWantto;
    CheckBox cbxAddWeChat;
    CheckBox cbxRefuse;
    TextView txtTopTips;
    TextView txtButtonTips;

    Button btnSendSms;
    EditText editSendSms;

    /**
     * Talk time in whole seconds, fixed once in onCreate and sent later as talk_time.
     */
    int intCallTime = 0;
    int intPhoneStatus = 3;

    /**
     * Upload values shared with the worker thread in updatePhoneInfo: they are reset and refilled
     * on the UI thread just before the thread starts and reads them.
     */
    public static String upStrPhoneId = "", upStrPhone = "", upStrPhoneStatus = "2", upStrDoStatus = "", upStrCallTime = "", upStrTalkTime = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gmark_phone);

        btnClose = findViewById(R.id.btn_gmark_close);
        btnNext = findViewById(R.id.btn_gmark_next);
        editMarkInfo = findViewById(R.id.edit_gmark_markinfo);
        cbxWantto = findViewById(R.id.cbx_gmark_wantto);
        cbxAddWeChat = findViewById(R.id.cbx_gmark_addwechat);
        cbxRefuse = findViewById(R.id.cbx_gmarkphone_refuse);
        txtTopTips = findViewById(R.id.tv_gmark_TopTips);
        txtButtonTips = findViewById(R.id.tv_gmark_ButtonTips);
        btnSendSms = findViewById(R.id.btn_gmark_sendsms);
        editSendSms = findViewById(R.id.edit_gmark_smsinfo);
        // The application object carries the SMS template plus the project id, user id and token
        // used by the upload.
        final UserInfo userInfo = (UserInfo)this.getApplication();
        Log.e("Huleme","intCallTimeSlot"+GCallListActivity.intCallTimeSlot);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the countdown first keeps onFinish from clicking Next a second time
                // after this press.
                markTimer.cancel();
                if (GCallListActivity.strAutoCallStatus != "off"){ //非修改标记，下一个
                    GCallListActivity.strAutoCallStatus = "nextone";
                    updatePhoneInfo();
                }

                finish();
            }
        });

        // Close ends auto-calling by setting the shared status to "off", yet still uploads the
        // marks before leaving.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();

                GCallListActivity.strAutoCallStatus = "off";
                updatePhoneInfo();
                finish();
            }
        });

        // The note field and all three checkboxes share one rule: touching them stops the
        // countdown and relabels Next as either cancel (edit-only mode) or save-and-next.
        editMarkInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                if (GCallListActivity.strAutoCallStatus == "off") {
                    btnNext.setText("取消");
                }else {
                    btnNext.setText("保存，下一个");
                }
            }
        });
        cbxWantto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                if (GCallListActivity.strAutoCallStatus == "off") {
                    btnNext.setText("取消");
                }else {
                    btnNext.setText("保存，下一个");
                }
            }
        });
        cbxAddWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                if (GCallListActivity.strAutoCallStatus == "off") {
                    btnNext.setText("取消");
                }else {
                    btnNext.setText("保存，下一个");
                }
            }
        });
        cbxRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                if (GCallListActivity.strAutoCallStatus == "off") {
                    btnNext.setText("取消");
                }else {
                    btnNext.setText("保存，下一个");
                }
            }
        });

        // One button with two modes, told apart by its label. While it reads "短信" a press opens
        // the editor filled with the stored template. Any other label means a press sends the text
        // and switches back.
        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();

                // Appending "" turns the CharSequence label into a String so indexOf can be used.
                String buttonText  = btnSendSms.getText() + "";

                //短信模版保存在userInfo

                if (buttonText.indexOf("短信") > -1) {
                    //按钮为短信状态
                    btnSendSms.setText("发送");
                    editSendSms.setVisibility(View.VISIBLE);
                    editSendSms.setText(userInfo.sendSmsString);    //还原模版
                }else { //按钮为发送状态
                    String strPhone = GCallListActivity.strCallingPhone;
                    String strSendSms = editSendSms.getText().toString();
                    // An empty message only shows a toast, and the button stays in send mode so
                    // the user can type and press again.
                    if (strSendSms.length() < 1) {
                        Toast.makeText(getApplicationContext(),"短信内容为空", Toast.LENGTH_LONG).show();
                        return;
                    }

                    SmsManager smsManager = SmsManager.getDefault();
                    // A text longer than one SMS goes out in parts that the phone joins again.
                    smsManager.sendMultipartTextMessage(strPhone, null, smsManager.divideMessage(strSendSms), null, null);
                    Toast.makeText(getApplicationContext(),"发送成功", Toast.LENGTH_LONG).show();
                    // The template is rewritten only when the sent text differs from it. It is
                    // kept both in the application object and under the key "sendsms" in the
                    // "LoginInfo" preferences, so it outlives this process.
                    if (!strSendSms.equals(userInfo.sendSmsString)){    //不相同，保存
                        userInfo.setSendSms(strSendSms);                //全局保存
                        //保存模版短信到本地
                        SharedPreferences sharedPref = getSharedPreferences("LoginInfo", MODE_PRIVATE); // 存储
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("sendsms", strSendSms);
                        editor.commit(); // 提交修改
                    }

                    btnSendSms.setText("短信");
                    editSendSms.setVisibility(View.INVISIBLE);
                }
            }
        });

        //通话时间
        intCallTime =(int)((GCallListActivity.dateCalledTime - GCallListActivity.dateCalloutTime)/1000) -2;
        // The millisecond difference is divided before the cast. Then 2 seconds are taken off,
        // e.g. 12500 ms gives 12 - 2 = 10. Very short calls clamp to 0.
        if (intCallTime < 0) {intCallTime = 0;}

        // Calls longer than 95 seconds get no countdown, so the user must press Next. For example,
        // 96 s pauses here, while 95 s starts the timer.
        if (intCallTime >95){
            txtTopTips.setText(GCallListActivity.strCallingPhone + "号码呼了"+ intCallTime+"秒，可能有价值，暂停做标记");
            btnNext.setText("手动点我下一个");
            intPhoneStatus = 2;
        }else {
            txtTopTips.setText(GCallListActivity.strCallingPhone + "呼完，" + GCallListActivity.intCallTimeSlot + "秒后下一个");
            intPhoneStatus = 3;
            markTimer.start();// 开始计时
        }

        int intAll = 0;int intHour = 0;int intHalf = 0;
        DbHelper dbHelper = new DbHelper(this);
        // The argument picks the time window: empty for today, "60" and "30" for the last hour and
        // half hour.
        intAll= dbHelper.CallLogCountSelect("");  //读取今日呼叫量
        intHour = dbHelper.CallLogCountSelect("60");   //读取1小时内呼叫量
        intHalf = dbHelper.CallLogCountSelect("30");   //读取半小时内呼叫量
        dbHelper.close();

        // The warning turns red once either window passes its limit, e.g. 21 calls in 30 minutes,
        // or 51 in an hour with 10 in the last half hour.
        if (intHalf > 20 || intHour > 50){ //呼叫量过高
            txtButtonTips.setTextColor(Color.RED);
            txtButtonTips.setTextSize(16);
            txtButtonTips.setText("今天已呼"+intAll+",近1小时"+intHour+",半小时"+intHalf+"\n提醒:你最近呼叫量已经超出红线，\n封号风险大增，请减慢呼叫速度");
        }else {
            txtButtonTips.setText("今天已呼"+intAll+"个，最近1小时"+intHour+"个，30分钟"+intHalf+"个");
        }
        // Edit-only mode runs last so it overrides the labels and the timer set above. Close then
        // reads "save", and Next reads "cancel", which leaves without uploading.
        if (GCallListActivity.strAutoCallStatus == "off") { //自动呼叫关闭时，仅编辑标记
            markTimer.cancel();
            txtTopTips.setText(GCallListActivity.strCallingPhone + "编辑标记中");
            btnClose.setText("保存");
            btnNext.setText("取消");
        }
    }

    /**
     * This field initializer runs when the activity object is built, before onCreate, so the
     * length comes from intCallTimeSlot at that moment. For example, a slot of 5 gives a 5000 ms
     * countdown ticking each second.
     */
    @SuppressLint("HandlerLeak")
    //倒计时结束后自动点下一个
    private CountDownTimer markTimer = new CountDownTimer(GCallListActivity.intCallTimeSlot*1000,1000) {
        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long l) {
            // The cast applies to l before dividing, so the shown value is whole seconds rounded
            // down, e.g. 4990 ms shows 4.
            btnNext.setText((int) l / 1000 + "秒自动下一个");
        }
        @Override
        public void onFinish() {
            btnNext.setText("帮你点击下一个");
            // performClick runs the Next handler above, which sets "nextone", uploads and
            // finishes, unless the status is "off".
            btnNext.performClick();     //自动点下一个
        }
    };

    /**
     * 更新拨号信息
     */
    private void updatePhoneInfo() {
        // Clearing first keeps marks from the last upload out of this one.
        upStrPhoneId = upStrPhone = "";
        upStrPhoneStatus = "2";
        upStrDoStatus = upStrCallTime = upStrTalkTime = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        upStrCallTime = sdf.format(new Date(System.currentTimeMillis()));   //呼叫结束时间
        // Plist must hold an entry at intListPhonePointer; its id names the number on the server.
        upStrPhoneId = GCallListActivity.Plist.get(GCallListActivity.intListPhonePointer).getId(); //手机ID
        upStrPhone = GCallListActivity.strCallingPhone;     //手机号码
        upStrTalkTime = String.valueOf(intCallTime);    //通话时长

        // Later checks override earlier ones, so refuse plus want-to gives "7". Only the WeChat
        // box prefixes "可加微信|" to the remark.
        if (cbxRefuse.isChecked())      {upStrPhoneStatus = "3"; } //拒绝
        if (cbxWantto.isChecked())      {upStrPhoneStatus = "7";} //有意向
        if (cbxAddWeChat.isChecked())   {upStrPhoneStatus = "7";upStrDoStatus = "可加微信|"; } //有意向
        // Notes of one or two characters are dropped. With WeChat checked and note "备注回电", the
        // remark becomes "可加微信|回电" once "备注" is removed below.
        if (editMarkInfo.getText().length()>2) upStrDoStatus += editMarkInfo.getText();
        upStrDoStatus = upStrDoStatus.replace("备注","");

        /* 上传服务器 */
        final String strPhone = upStrPhone;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("Huleme", "phone_mark|upStrPhoneId" + upStrPhoneId+ "|upStrPhoneStatus" + upStrPhoneStatus
                        + "|upStrDoStatus" + upStrDoStatus+ "|upStrTalkTime" + upStrTalkTime+ "|upStrCallTime" + upStrCallTime + "||");
                UserInfo userInfo = (UserInfo) getApplication();
                String conf_url = getString(R.string.app_WebAddress) + "addons/cms/wxapp.project_group/phone_mark";
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody.Builder builder = new FormBody.Builder();
                    Request request;
                    builder.add("phoneid", upStrPhoneId);              //手机ID
                    builder.add("project_id", userInfo.projectId);          //项目ID
                    builder.add("phone", upStrPhone);          //手机号码
                    builder.add("phone_status", upStrPhoneStatus);        //号码状态
                    builder.add("remark", upStrDoStatus);          //备注
                    builder.add("end_time", upStrCallTime);          //呼叫结束时间
                    builder.add("talk_time", upStrTalkTime);          //通话时长
                    builder.add("user_id", userInfo.id);          //用户ID
                    builder.add("token", userInfo.userToken);      //用户TOKEN
                    builder.add("_ajax", "1");             //ajax req

                    request = new Request.Builder().url(conf_url).post(builder.build())
                            .addHeader("Content-Type", "application/json")
                            .build();
                    // execute blocks, which is why this runs off the UI thread. Network errors and
                    // any reply whose code is not 1 both land in the catch below.
                    String strResult = client.newCall(request).execute().body().string();
                    // The server answers code 1 once the mark is saved.
                    if (new JSONObject(strResult).optInt("code") != 1) throw new IOException(strResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    // This screen is closed by now, so the toast shows over the call list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), strPhone + "标记上传失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // A screen left with Back must not press Next once its countdown runs out.
        markTimer.cancel();
        super.onDestroy();
    }

}
