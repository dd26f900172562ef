/*
 * Takes a photo with the camera app, sends it to a text-recognition web service, picks
 * phone-number-like strings out of the reply and uploads the kept ones to the project server.
 * onCreate starts two background requests, one for an access token and one for the project's call
 * counts, and opens the camera straight away. onActivityResult recompresses the shot and posts it
 * from a worker thread. Worker threads report back through mHandler by message code (1 recognition
 * result, 2 upload accepted, 3 counts, 9 token), so view changes and the writes to strPhones,
 * intPhonesCount and accessToken happen on the main thread.
 */
package com.xc.huleme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.xc.support.Base64Util;
import com.xc.support.FileUtil;
import com.xc.support.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class PhotoActivity extends AppCompatActivity {
    private Button btnPhoto, btnExit, btnUploadPhone;
    private TextView tvPhoneTips, tvPhones, tvMessage;
    /**
     * Fixed path shared by the camera intent and by the decode, recompress and upload steps; each
     * new photo overwrites the one before.
     */
    private String strImageName = Environment.getExternalStorageDirectory() + File.separator + "DCIM/huleme.jpg";
    /**
     * Filled by message 9; the recognition thread sends whatever value it holds when it runs,
     * which is empty until the token reply has arrived.
     */
    private String accessToken = "";
    /**
     * Kept numbers, each preceded by "|", e.g. "|13812345678|02112345678"; empty means nothing to
     * upload. Each recognition rebuilds it and a successful upload clears it.
     */
    private String strPhones = "";
    public static final String BAIDU_OCR_HOST = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic";
    /**
     * Set by JsonToString to the number of entries in strPhones, and read by the upload-success
     * tip before that tip resets it to 0.
     */
    private int intPhonesCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        btnPhoto = findViewById(R.id.btn_photo_import_from_photo);
        btnExit = findViewById(R.id.btn_photo_exit);
        btnUploadPhone = findViewById(R.id.btn_photo_upload_phone);
        tvPhones = findViewById(R.id.tv_photo_phones);
        tvPhoneTips = findViewById(R.id.tv_photo_tips);
        tvMessage = findViewById(R.id.tv_photo_message);

        // Lets a long list of recognized numbers scroll inside its text view.
        tvPhones.setMovementMethod(ScrollingMovementMethod.getInstance());
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        getBaiduToken();
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of EXTRA_OUTPUT the camera app writes the full picture to strImageName;
                // onActivityResult treats any OK result as this photo. The button stays disabled
                // until a result, a failure or a cancel re-enables it.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strImageName)));
                startActivityForResult(intent, 1);
                btnPhoto.setText("正在识别");
                btnPhoto.setEnabled(false);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnUploadPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // strPhones always starts with "|", so anything shorter than 7 characters cannot
                // hold a kept number (at least 7 digits). The upload is skipped.
                final String strUploadPhones;
                if (strPhones.length() < 7) {
                    return;
                } else {
                    // Drops the leading "|", e.g. "|23456789|0312345678" becomes
                    // "23456789|0312345678". strPhones keeps it, so a failed upload can be retried.
                    strUploadPhones = strPhones.substring(1);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo globalVariable = (UserInfo) getApplication();
                        String result = "";
                        try {
                            // The numbers travel as one "|"-joined field, e.g.
                            // phones=13812345678|02112345678, next to the project and user ids
                            // from UserInfo.
                            String strParam = "projectid=" + globalVariable.getProjectId() + "&user_id=" + globalVariable.getId() + "&phones=" + strUploadPhones;
                            result = HttpUtil.post(getString(R.string.app_LinkAddress) + "getUploadPhones", "", strParam);
                            Log.e("Huleme", "return:" + result);
                            // Only a reply containing "ok" counts as success; any other reply or
                            // an exception leaves strPhones and the tips unchanged, so upload can
                            // be pressed again.
                            if (result.indexOf("ok") > -1) {
                                Message msg = mHandler.obtainMessage(2, result);
                                msg.sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        // Shows the project's counts as soon as the screen opens; message 2 asks for them again
        // after each upload.
        getProjectInfo();
        // Same capture as the photo button, so the camera opens without a tap when the screen
        // starts.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strImageName)));
        startActivityForResult(intent, 1);
        btnPhoto.setText("正在识别");
        btnPhoto.setEnabled(false);
    }

    //获取AccessToken
    private void getBaiduToken() {
        //启动一个线程来完成所有的线路，通过handler来更新UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    String strParam = "type=1";
                    // The reply body is taken as the token as it is, with no parsing, and handed
                    // over through message 9.
                    result = HttpUtil.post("https://ocr-token.example:8004/api/baiduapi/get_use_token", "", strParam);
                    Message msg = mHandler.obtainMessage(9, result);
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //获取项目状况
    private void getProjectInfo() {
        //启动一个线程来完成所有的线路，通过handler来更新UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo globalVariable = (UserInfo) getApplication();
                String result = "";
                try {
                    // The server's reply is expected as three "|"-separated counts, which message
                    // 3 splits.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled capture, only re-enables the photo button in
        // the else branch.
        if (resultCode == RESULT_OK) {         //RESULT_OK取值-1
            //照片压缩另存
            Bitmap bitmap = BitmapFactory.decodeFile(strImageName);
            // No picture could be read from the file: the photo can be taken again.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "照片读取失败，请重新拍照", Toast.LENGTH_LONG).show();
                btnPhoto.setText("拍照导入");
                btnPhoto.setEnabled(true);
                return;
            }
            // Re-encodes the photo as JPEG at quality 60 over the same file, which shrinks the
            // upload; a write failure is only printed, and recognition still goes ahead with
            // whatever the file holds.
            try (FileOutputStream out = new FileOutputStream(strImageName)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
                Toast.makeText(getApplicationContext(), "照片已保存，正在识别，请稍等。", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Frees the pixel memory at once; from here on only the file on disk is used.
            bitmap.recycle();

            //本地识别图片，仍然使用HTTP访问，引用网络的地方全部用线程，在用Handle更新UI
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String filePath = strImageName;
                    try {
                        // 本地文件路径
                        byte[] imgData = FileUtil.readFileByBytes(filePath);
                        // The image goes as the form field image=<Base64>, URL-encoded because
                        // Base64 text can hold characters such as "+" and "/" that have a meaning
                        // in a form body.
                        String imgStr = Base64Util.encode(imgData);
                        String params = URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(imgStr, "UTF-8");
                        String result = HttpUtil.post(BAIDU_OCR_HOST, accessToken, params);

                        // The raw reply goes to message 1, where JsonToString picks the numbers
                        // out.
                        Message msg = mHandler.obtainMessage(1, result);
                        msg.sendToTarget();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        // Frees the photo button, so the photo can be taken again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvPhoneTips.setText("识别失败，请重新拍照：" + e.getMessage());
                                btnPhoto.setText("拍照导入");
                                btnPhoto.setEnabled(true);
                            }
                        });
                    }
                }
            }).start();
        } else {
            btnPhoto.setText("拍照导入");
            btnPhoto.setEnabled(true);
        }
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Message 1 replaces strPhones rather than appending to it, so numbers from an earlier
            // photo that were not uploaded are dropped.
            if (msg.what == 1) {
                String result = (String) msg.obj;
                // JsonToString also sets intPhonesCount, so it must run before the tip text is
                // built.
                strPhones = JsonToString(result);
                // One number per line; the leading "|" turns into an empty first line.
                String phonesText = strPhones.replace("|", "\n");
                tvPhones.setText(phonesText);

                tvPhoneTips.setText("识别到" + String.valueOf(intPhonesCount) + "个号码，有用请按“上传”，无用可继续拍照识别，多次导入再删重复");
                btnPhoto.setText("拍照导入");
                btnPhoto.setEnabled(true);
            } else if (msg.what == 2) {
                tvPhones.setText("");
                // The tip reads intPhonesCount before the next line clears it, so these two lines
                // must stay in this order.
                tvPhoneTips.setText(String.valueOf(intPhonesCount) + "个号码导入成功，按“返回”外呼，也可继续拍照上传。");
                intPhonesCount = 0;
                strPhones = "";
                getProjectInfo();
            } else if (msg.what == 3) {
                String result = (String) msg.obj;
                // Three "|"-separated fields; an error text is shown as it is.
                String[] rs = result.split("\\|");
                UserInfo globalVariable = (UserInfo) getApplication();
                if (rs.length < 3) {
                    tvMessage.setText(globalVariable.getProjectName() + "：" + result);
                    return false;
                }
                // e.g. "120|30|90" fills the three counts in order; any fields after the third are
                // ignored.
                tvMessage.setText(globalVariable.getProjectName() + "：数据总量" + rs[0] + "个,已呼" + rs[1] + "个,待呼" + rs[2] + "个");
            } else if (msg.what == 4) {
                getProjectInfo();
            } else if (msg.what == 9) {
                String result = (String) msg.obj;
                // The whole reply body is stored, and the next recognition thread sends it along
                // with the image.
                accessToken = result;
            }
            return false;
        }
    });
    //json转成号码字符串

    private String JsonToString(String strJson) {
        // Removing spaces and quotes turns "words": "13812345678" into words:13812345678, so a
        // value starts 6 characters after the key. Spaces inside a number go too, e.g. "138 1234
        // 5678" becomes one 11-character string.
        strJson = strJson.replace(" ", "");
        strJson = strJson.replace("\"", "");
        intPhonesCount = 0;
        String phones = "";
        //字符地占位符的位置
        int intIndex = 1, intLen = 0;
        //循环读取截取到的map，因为有些没有map没返回，所以找不到，就无法处理
        while (intIndex > 0) {
            //下一个查找地位置
            intIndex++;
            intIndex = strJson.indexOf("words", intIndex);
            if (intIndex < 0) {
                break;
            }
            // Skips the 6 characters of "words:".
            intIndex = intIndex + 6;
            // The value runs up to the next "}", which closes its object.
            int endIndex = strJson.indexOf("}", intIndex);

            // e.g. {words:13812345678} gives "13812345678": 11 characters starting with 1 and no
            // "-", so it is counted and added as "|13812345678".
            String newPhone = strJson.substring(intIndex, endIndex);
            intLen = newPhone.length();
            //小于7除去，大于13的是多个号码混一起，也去除
            if (intLen < 7 || intLen > 13) {
                continue;
            }
            //固话和400特殊电话，这里要剔除
            if (intLen == 7 || intLen == 8) {
                if (newPhone.substring(0, 1).compareTo("1") == 0 || newPhone.substring(0, 1).compareTo("0") == 0) {
                    continue;
                }
            } else if (intLen == 11) {
                if (newPhone.substring(0, 1).compareTo("1") != 0) {
                    if (newPhone.substring(0, 1).compareTo("0") != 0) {
                        continue;
                    }
                }
            } else if (intLen == 12 || intLen == 13) {
                if (newPhone.substring(0, 1).compareTo("0") != 0) {
                    continue;
                }
            }
            //找“-”符号，有数据地特殊情况
            int intSpace = newPhone.indexOf("-");
            // Without "-", every character must be a digit, apart from an optional leading sign
            // that isInteger allows.
            if (intSpace < 0) {
                //在整型验证地时候用正则表达式，效率比较高
                if (isInteger(newPhone)) {
                    intPhonesCount++;
                    phones = phones + "|" + newPhone;
                }
            } else {
                //含“-”时只验证前3位
                String headPhone = newPhone.substring(0, 3);
                if (isInteger(headPhone)) {
                    intPhonesCount++;
                    phones = phones + "|" + newPhone;
                }
            }
        }
        // Each kept value is prefixed with "|", so the result is either empty or starts with "|".
        return phones;
    }

    /**
     * Accepts an optional leading "+" or "-" followed by zero or more digits, so the empty string
     * also matches; the pattern is compiled again on every call.
     */
    public static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }
}
