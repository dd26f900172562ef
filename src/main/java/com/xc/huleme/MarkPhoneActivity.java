/*
 * Shows the result screen after a call, using CallListActivity's static fields for the number, the
 * call times, the countdown length and the auto-call state. The user can tick outcome boxes, type
 * a remark, and text the called number; touching any of these stops the countdown. Close saves the
 * marks through updatePhoneInfo and sets the state to off. Next, unless the state is off, sets it
 * to nextone and saves; both buttons finish the screen. When the countdown ends, it presses Next
 * itself. The markTimer field is built when the activity is constructed, before onCreate, using
 * the slot length at that moment.
 */
package com.xc.huleme;

import static com.xc.huleme.CallListActivity.dateCalledTime;
import static com.xc.huleme.CallListActivity.dateCalloutTime;
import static com.xc.huleme.CallListActivity.intCallTimeSlot;
import static com.xc.huleme.CallListActivity.strAutoCallStatus;
import static com.xc.huleme.CallListActivity.strCallingPhone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MarkPhoneActivity extends AppCompatActivity {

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
     * Talk time in seconds, derived in onCreate and sent to the server as strTalkTime.
     */
    int intCallTime=0;
    /**
     * Set in onCreate: 2 when a long call paused the countdown, 3 when the countdown runs.
     */
    int intPhoneStatus=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_phone);

        btnClose = findViewById(R.id.btn_close);
        btnNext = findViewById(R.id.btn_next);
        editMarkInfo = findViewById(R.id.edit_markinfo);
        cbxWantto = findViewById(R.id.cbx_wantto);
        cbxAddWeChat = findViewById(R.id.cbx_addwechat);
        cbxRefuse = findViewById(R.id.cbx_markphone_refuse);

        txtTopTips = findViewById(R.id.tv_TopTips);
        txtButtonTips = findViewById(R.id.tv_ButtonTips);

        btnSendSms = findViewById(R.id.btn_mark_sendsms);
        editSendSms = findViewById(R.id.edit_mark_smsinfo);

        UserInfo userInfo = (UserInfo) getApplication();

        Log.e("Huleme","intCallTimeSlot"+intCallTimeSlot);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling here stops any further ticks once Next has been pressed, by hand or
                // by the timer.
                markTimer.cancel();
                if(strAutoCallStatus!="off") {
                    strAutoCallStatus = "nextone";
                    updatePhoneInfo();
                }
                finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                // Close always saves and switches auto-calling off, whether it is labelled close
                // or, in edit mode, save.
                strAutoCallStatus = "off";
                updatePhoneInfo();
                finish();
            }
        });

        // 如果用户修改了markinfo，则取消计时
        editMarkInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touching the remark field stops the countdown, so a half-typed remark is not
                // saved by the timer; the user then saves with Next.
                markTimer.cancel();
                btnNext.setText("保存，下一个");
            }
        });


        // Each checkbox follows the same rule: any change stops the countdown and relabels Next as
        // save.
        cbxWantto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                btnNext.setText("保存，下一个");
            }
        });

        cbxAddWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                btnNext.setText("保存，下一个");
            }
        });

        cbxRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                btnNext.setText("保存，下一个");
            }
        });


        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTimer.cancel();
                // The button is a two-step toggle read from its label: while the label contains
                // 短信, it opens the editor; otherwise it sends.
                String btnText = btnSendSms.getText()+"";

                if(btnText.indexOf("短信")>-1) {
                    btnSendSms.setText("发送");
                    editSendSms.setVisibility(View.VISIBLE);
                    // Prefilled with the last text kept on UserInfo.
                    editSendSms.setText(userInfo.sendSmsString);
                }else{
                    // 直接发短信
                    SmsManager smsManager = SmsManager.getDefault();

                    String sendMessage = editSendSms.getText().toString();
                    // An empty text shows a toast and leaves the editor open for another try.
                    if(sendMessage.length()<1){
                        Toast.makeText(getApplicationContext(), "短信内容为空", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Sent without sent or delivery intents, so the toast below appears whether or
                    // not the message arrives. Sending needs the SEND_SMS permission. A text longer
                    // than one SMS goes out in parts that the phone joins again.
                    smsManager.sendMultipartTextMessage(strCallingPhone, null, smsManager.divideMessage(sendMessage), null, null);

                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_LONG).show();
                    btnSendSms.setText("短信");
                    editSendSms.setVisibility(View.INVISIBLE);

                    // Only a changed text is stored, on UserInfo and under sendsms in LoginInfo,
                    // so the next screen prefills it.
                    if(!sendMessage.equals(userInfo.sendSmsString)){
                        userInfo.setSendSms(sendMessage);
                        SharedPreferences.Editor editor = getSharedPreferences("LoginInfo" ,Context.MODE_PRIVATE).edit();
                        editor.putString("sendsms", sendMessage);
                        editor.commit();
                    }

                }
            }
        });

        // 如果呼叫时间超过95秒，用户可能跟客户在沟通还要适当的停顿
        intCallTime=(int)((dateCalledTime-dateCalloutTime)/1000)-2;
        // The talk time is the gap between the two call timestamps in whole seconds, less 2. For
        // example, 30500 ms gives 28 and starts the countdown, while 100000 ms gives 98 and pauses
        // it. A negative result is clamped to 0.
        if(intCallTime<0) intCallTime=0;
        // Above 95 seconds no timer starts, so only a manual press of Next moves on.
        if(intCallTime>95){
            txtTopTips.setText(strCallingPhone+"号码呼了"+intCallTime+"秒，可能有价值，暂停做标记");

            btnNext.setText("手动点我下一个");
            intPhoneStatus=2;
        }else {
            txtTopTips.setText(strCallingPhone + "呼完，" + intCallTimeSlot + "秒后下一个");

            intPhoneStatus=3;
            // Starts the countdown built with the slot length read when the activity was
            // constructed.
            markTimer.start();
        }

        // 如果用户是免费用户，则提示赞助
        if(userInfo.getUserLevel()==1){
            if (userInfo.getCallCount() % 38 == 28) { // 每38次赞助一次,在第28次弹出
                // Stopping the countdown keeps this screen from pressing Next and saving while the
                // sponsor page is in front; e.g. call counts 28, 66 and 104 open the page.
                markTimer.cancel();

                Intent intent = new Intent(MarkPhoneActivity.this, WebActivity.class);
                intent.putExtra("url",getString(R.string.app_WebAddress)+"index/webview/sponsor?token="+userInfo.getUserToken());
                startActivity(intent);

            }
        }

        int intCallCountToday = 0;
        int intCallCountHour = 0;
        int intCallCountHalf = 0;
        // A new helper for this screen, closed once the three counts are read.
        DbHelper dbHelper = new DbHelper(this);

        // The empty, 60 and 30 arguments give the counts that the tip text labels as today, the
        // last hour and the last 30 minutes.
        intCallCountToday = dbHelper.CallLogCountSelect("");
        intCallCountHour = dbHelper.CallLogCountSelect("60");
        intCallCountHalf = dbHelper.CallLogCountSelect("30");

        dbHelper.close();

        Log.e("Huleme","callcount"+intCallCountToday+"|"+intCallCountHour+"|"+intCallCountHalf+"|");

        // Either limit alone turns the tip red: e.g. 51 calls in the hour, or 21 in the half hour.
        if(intCallCountHour>50 || intCallCountHalf>20){
            txtButtonTips.setTextColor(Color.RED);
            txtButtonTips.setTextSize(16);
            txtButtonTips.setText("今天已呼"+intCallCountToday+",近1小时"+intCallCountHour+",半小时"+intCallCountHalf+"\n提醒:你最近呼叫量已经超出红线，\n封号风险大增，请减慢呼叫速度");
        }else {
            txtButtonTips.setText("今天已呼" + intCallCountToday + "个，最近1小时" + intCallCountHour + "个，30分钟" + intCallCountHalf + "个");
        }

        // 编辑模式，提醒下，点保存按钮
        if(strAutoCallStatus=="off"){
            markTimer.cancel();

            txtTopTips.setText(strCallingPhone+"编辑标记中");
            btnClose.setText("保存");
            btnNext.setText("取消");
        }

    }


    /**
     * Built as a field initializer, so it uses intCallTimeSlot as it stood when the activity was
     * constructed; a slot of 0 calls onFinish as soon as the timer starts.
     */
    private CountDownTimer markTimer = new CountDownTimer(intCallTimeSlot*1000, 1000) {
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated; e.g. 4999 ms left shows 4.
            btnNext.setText(String.valueOf(((int)millisUntilFinished / 1000))+"秒自动下一个");
        }

        public void onFinish() {
            btnNext.setText("帮你点击下一个");
            // performClick runs the Next listener, so the automatic path saves and finishes
            // exactly like a tap.
            btnNext.performClick();
        }
    };




    /*
     * 修改号码状态
     */
    private void setPhoneOutNumberChange(String strPhone) {

        // Sends a GET with the phone number in the query; the response and any failure are both
        // ignored.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(getString(R.string.app_LinkAddress) + "setPhoneOutNumberChange?phone=" + strPhone)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                }
            }
        });
    }


    private void updatePhoneInfo() {

        // 保存到服务器
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间

        // The row comes from CallListActivity's static list at its current pointer, which must
        // still point at the number just called.
        String strPhoneId = CallListActivity.list.get(CallListActivity.intListPhonePointer).getId();
        // Formatted in the device's default time zone, at the moment of saving rather than the
        // moment the call ended.
        String strCallTime = formatter.format(curDate);
        String strTalkTime = String.valueOf(intCallTime);
        String strUserId = CallListActivity.list.get(CallListActivity.intListPhonePointer).getUser_id();
        String strPhone = strCallingPhone;

        String strDoStatus = "";
        // Status codes: refused gives 3, otherwise 2; a ticked wanted or WeChat box overrides this
        // with 7, e.g. refused and WeChat together send 7.
        if (cbxRefuse.isChecked()) {
            strDoStatus = "3";
        }else{
            strDoStatus = "2";
        }
        if (cbxWantto.isChecked()) {
            strDoStatus = "7";
        }

        String strWeChat = "";
        if (cbxAddWeChat.isChecked()) {
            strDoStatus = "7";
            strWeChat = "可加微信|";
        }

        String strRemark = strWeChat;
        // A typed text of 2 characters or fewer is dropped, keeping only the WeChat prefix; longer
        // text has every 备注 removed, e.g. 备注ok1 with WeChat ticked gives 可加微信|ok1.
        if (editMarkInfo.getText().length() > 2) {
            strRemark = (strWeChat + editMarkInfo.getText()).replace("备注", "");
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        // The status code goes in the strPhoneStatus parameter and the remark in strDoStatus. Only
        // the remark is URL-encoded, and strCallStatus is sent empty.
        final Request request = new Request.Builder()
                .url(getString(R.string.app_LinkAddress) + "updatePhoneInfo?strPhoneId=" + strPhoneId
                + "&strPhoneStatus=" + strDoStatus
                + "&strPhone=" + strPhone
                + "&strCallTime=" + strCallTime
                + "&strTalkTime=" + strTalkTime
                + "&strUserId=" + strUserId
                + "&strDoStatus=" + Uri.encode(strRemark)
                + "&strCallStatus=")
                .build();
        Call call = okHttpClient.newCall(request);
        // Sent asynchronously, so finish() returns before the save completes. A failed save is
        // told in a toast over the call list.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread, so the toast is posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), strPhone + "标记保存失败", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so the response is closed at once; isSuccessful only
                // checks the status code already received.
                response.close();
                if (!response.isSuccessful()) {
                    // A non-2xx status reuses the failure path, so it shows the same toast.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen left with Back must not press Next once its countdown runs out.
        markTimer.cancel();
        super.onDestroy();
    }

}
