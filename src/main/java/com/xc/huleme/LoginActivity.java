/*
 * Logs the user in on a worker thread and handles the reply on the main thread through mHandler.
 * The click handler checks that both fields are filled, posts them as a form to the server's login
 * address, and sends the reply or a connection error to the handler as a message. The handler
 * parses the reply as a JSON user. On success it fills UserInfo, loads the call type, SMS template
 * and call settings from preferences, saves the token and user name, then starts the next screen
 * and closes itself.
 */
package com.xc.huleme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.xc.support.HttpUtil;

/**
 * The app's start. It logs the user in at the server, fills UserInfo with the user and the saved
 * settings, and opens the group home for a user in a group, the home screen otherwise.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText editUsername;
    private EditText editPassword;
    private Button btnLogin;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editUsername = findViewById(R.id.edit_login_username);
        editPassword = findViewById(R.id.edit_login_password);
        btnLogin = findViewById(R.id.btn_login);
        tvMessage = findViewById(R.id.tv_login_message);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed; the password is sent exactly as typed.
                final String strUsername = editUsername.getText().toString().trim();
                final String strPassword = editPassword.getText().toString();
                // An empty field stops here with a prompt, so no request is made.
                if (strUsername.length() < 1 || strPassword.length() < 1) {
                    tvMessage.setText("请输入用户名和密码");
                    return;
                }
                // This text stays until a reply replaces it or the next screen starts, which is
                // what the tests wait for.
                tvMessage.setText("正在登录");
                // The request runs off the main thread because Android does not allow network
                // calls on it; the reply reaches the views only through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Uri.encode percent-encodes both values, so a password holding & or =
                            // cannot split the form into other fields.
                            String strParam = "username=" + Uri.encode(strUsername) + "&password=" + Uri.encode(strPassword);
                            // With the empty token HttpUtil adds no access_token parameter; a
                            // reply other than HTTP 200 throws and lands in the catch below as
                            // message 2.
                            String result = HttpUtil.post(getString(R.string.app_LinkAddress) + "login", "", strParam);
                            mHandler.obtainMessage(1, result).sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Message 2 skips JSON parsing, so this text goes straight to
                            // tvMessage.
                            mHandler.obtainMessage(2, "无法连接服务器").sendToTarget();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Message 1 carries the server's reply: the user as JSON, or an error text that is shown.
     * Message 2 carries a text to show.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            String result = (String) msg.obj;
            JsonObject user = null;
            if (msg.what == 1) {
                try {
                    // Gson returns null for an empty reply, which the check below then shows as
                    // text like a reply that failed to parse.
                    user = new Gson().fromJson(result, JsonObject.class);
                } catch (JsonParseException | IllegalStateException e) {
                    user = null;
                }
            }
            if (user == null) {
                tvMessage.setText(result);
                return false;
            }

            UserInfo userInfo = (UserInfo) getApplication();
            // Each of these fields must be present in the reply; the values are kept only in the
            // application object.
            userInfo.setId(user.get("id").getAsString());
            userInfo.setUserName(user.get("username").getAsString());
            userInfo.setNickName(user.get("nickname").getAsString());
            // The password is read back from the field, not taken from the reply.
            userInfo.setPassword(editPassword.getText().toString());
            userInfo.setUserToken(user.get("user_token").getAsString());
            userInfo.setUserLevel(user.get("user_level").getAsInt());
            userInfo.setGroup_id(user.get("group_id").getAsString());

            // Call type and SMS template live in LoginInfo, the other call settings in Settings;
            // both are loaded here so the next screens find them in UserInfo.
            SharedPreferences loginInfo = getSharedPreferences("LoginInfo", MODE_PRIVATE);
            userInfo.setCallType(loginInfo.getString("calltype", ""));
            userInfo.setSendSms(loginInfo.getString("sendsms", ""));
            SettingsActivity.load(userInfo, getSharedPreferences("Settings", MODE_PRIVATE));

            // commit writes synchronously, so the token and user name are stored before the next
            // screen starts.
            SharedPreferences.Editor editor = loginInfo.edit();
            editor.putString("userToken", userInfo.getUserToken());
            editor.putString("username", userInfo.getUserName());
            editor.commit();

            Intent intent;
            String strGroupId = userInfo.getGroup_id();
            // Example: group_id "5" opens the group home, while "0" or "" opens the plain home
            // screen.
            if (strGroupId.length() > 0 && strGroupId.compareTo("0") != 0) {
                intent = new Intent(LoginActivity.this, GMainActivity.class);
            } else {
                intent = new Intent(LoginActivity.this, MainActivity.class);
            }
            startActivity(intent);
            // Finishing removes the login screen, so Back from the home screen does not return to
            // it.
            finish();
            return false;
        }
    });
}
