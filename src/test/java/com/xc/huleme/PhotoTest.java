package com.xc.huleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import standin.Backend;

public class PhotoTest extends AppTestBase {

    /** Opens the photo import from the project menu of the first project. */
    private PhotoActivity photoScreen() throws Exception {
        MainActivity home = loginAndOpen("zhang", "zhang123", MainActivity.class);
        // The first project is started so the photo screen has a current project, and the
        // call-list intent it starts is taken and dropped.
        row(home, R.id.recycler_view_projectlist, 0, R.id.btn_startproject).performClick();
        next(home);
        home.findViewById(R.id.btn_main_manager).performClick();
        home.popupMenu.getMenu().performIdentifierAction(R.id.menu_project_photo, 0);
        PhotoActivity photo = open(home, PhotoActivity.class);
        Field token = PhotoActivity.class.getDeclaredField("accessToken");
        token.setAccessible(true);
        // Besides the counts, the wait holds until the accessToken field, read by reflection, is
        // no longer the empty string.
        waitFor(() -> text(photo, R.id.tv_photo_message).length() > 0 && !"".equals(get(token, photo)));
        return photo;
    }

    /**
     * Turns the checked IllegalAccessException into an unchecked one, so the read fits inside the
     * waitFor lambda.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The camera takes a picture of these lines and returns. */
    private static void takePicture(PhotoActivity photo, String... lines) throws Exception {
        Intent camera = next(photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM/huleme.jpg");
        assertEquals(file.getPath(), ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        // The image is 900 pixels wide and 120 pixels per line plus 60 tall, so three lines give
        // 420. The baselines at 100 + 120 × i fall at 100, 220 and 340.
        BufferedImage picture = new BufferedImage(900, 120 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = picture.createGraphics();
        pen.setColor(Color.WHITE);
        pen.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        pen.setColor(Color.BLACK);
        pen.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 56));
        for (int i = 0; i < lines.length; i++) pen.drawString(lines[i], 40, 100 + 120 * i);
        ImageIO.write(picture, "jpg", file);
        // The result carries no data, so the screen has to read the picture from the file it
        // named.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void numbersAreReadFromThePictureAndUploaded() throws Exception {
        PhotoActivity photo = photoScreen();
        assertEquals("楼盘回访：数据总量7个,已呼1个,待呼3个", text(photo, R.id.tv_photo_message));
        // Before the picture comes back, the import button shows "正在识别", and the wait below holds
        // until it is enabled again.
        assertEquals("正在识别", text(photo, R.id.btn_photo_import_from_photo));
        takePicture(photo, "13912345678", "Tel 12345", "0571-8888666");
        waitFor(() -> photo.findViewById(R.id.btn_photo_import_from_photo).isEnabled());
        // Of the three lines, only the mobile number and the dashed landline are kept, "Tel 12345"
        // is dropped, and each kept number comes after a newline.
        assertEquals("\n13912345678\n0571-8888666", text(photo, R.id.tv_photo_phones));
        assertTrue(text(photo, R.id.tv_photo_tips).startsWith("识别到2个号码"));

        // while the project is gone from the server the upload fails and the counts show its answer
        Backend.Project project = Backend.state.projects.remove(0);
        photo.findViewById(R.id.btn_photo_upload_phone).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("Huleme").stream().anyMatch(log -> log.msg.equals("return:没有这个项目")));
        PhotoActivity again = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        waitFor(() -> text(again, R.id.tv_photo_message).length() > 0);
        assertEquals("楼盘回访：没有这个项目", text(again, R.id.tv_photo_message));
        Backend.state.projects.add(0, project);

        photo.findViewById(R.id.btn_photo_upload_phone).performClick();
        waitFor(() -> text(photo, R.id.tv_photo_message).contains("数据总量9个"));
        // Uploading the two numbers takes the total from 7 to 9 and the waiting count from 3 to 5,
        // while called stays at 1.
        assertEquals("楼盘回访：数据总量9个,已呼1个,待呼5个", text(photo, R.id.tv_photo_message));
        assertTrue(text(photo, R.id.tv_photo_tips).startsWith("2个号码导入成功"));
        // The two numbers are appended to the backend list in the order they were read.
        assertEquals("13912345678", Backend.state.phones.get(Backend.state.phones.size() - 2).phone);
        assertEquals("0571-8888666", Backend.state.phones.get(Backend.state.phones.size() - 1).phone);
    }

    @Test
    public void pictureWithoutNumbersUploadsNothingAndCancelFreesTheButton() throws Exception {
        PhotoActivity photo = photoScreen();
        takePicture(photo, "Hello");
        waitFor(() -> photo.findViewById(R.id.btn_photo_import_from_photo).isEnabled());
        assertTrue(text(photo, R.id.tv_photo_tips).startsWith("识别到0个号码"));
        photo.findViewById(R.id.btn_photo_upload_phone).performClick();
        // Nothing is uploaded when no number was found, so the backend still holds 24 phones.
        assertEquals(24, Backend.state.phones.size());

        photo.findViewById(R.id.btn_photo_import_from_photo).performClick();
        assertEquals("正在识别", text(photo, R.id.btn_photo_import_from_photo));
        shadowOf(photo).receiveResult(next(photo), Activity.RESULT_CANCELED, null);
        // A cancelled camera puts the button text back and enables the button.
        assertEquals("拍照导入", text(photo, R.id.btn_photo_import_from_photo));
        assertTrue(photo.findViewById(R.id.btn_photo_import_from_photo).isEnabled());

        // the camera answers OK but left no picture to read, which a device decodes as null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        photo.findViewById(R.id.btn_photo_import_from_photo).performClick();
        new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM/huleme.jpg").delete();
        shadowOf(photo).receiveResult(next(photo), Activity.RESULT_OK, null);
        assertEquals("照片读取失败，请重新拍照", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.findViewById(R.id.btn_photo_import_from_photo).isEnabled());
    }

    @Test
    public void numberFilterRules() throws Exception {
        PhotoActivity photo = photoScreen();
        Method filter = PhotoActivity.class.getDeclaredMethod("JsonToString", String.class);
        filter.setAccessible(true);
        StringBuilder json = new StringBuilder("{\"words_result\":[");
        for (String words : new String[]{"138 0000 1111", "02112345678", "23800001111", "123456", "12345678901234",
                "10086000", "0571888", "88886666", "8888666a", "057188886666", "957188886666", "0571-8888666", "0a1-88886666"}) {
            json.append("{\"words\":\"").append(words).append("\"},");
        }
        // The closing entry "1" ends the array without a trailing comma, for fourteen entries in
        // all.
        json.append("{\"words\":\"1\"}],\"words_result_num\":14}");
        // Five entries are kept, in input order with a "|" before each. "138 0000 1111" comes back
        // as 13800001111 with its spaces removed, and the other nine entries are dropped.
        assertEquals("|13800001111|02112345678|88886666|057188886666|0571-8888666", filter.invoke(photo, json.toString()));
        // An error reply without words_result yields the empty string.
        assertEquals("", filter.invoke(photo, "{\"error_code\":110,\"error_msg\":\"Access token invalid\"}"));
    }
}
