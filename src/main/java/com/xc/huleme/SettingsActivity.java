/*
 * Shows the call settings held in UserInfo in text fields and check boxes. On Save it writes every
 * one of them to the "Settings" preferences, reloads UserInfo from those preferences through load
 * and closes. load is static so the login screen calls it with the same preferences, which keeps
 * the keys written here and the keys read at login side by side in one class.
 */
package com.xc.huleme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the settings that UserInfo holds for the call screens. Save keeps them in UserInfo and in
 * the "Settings" preferences, which the login reads back.
 */
public class SettingsActivity extends AppCompatActivity {
    private EditText editTimeSlot, editHeduohao, editYunPhone, editCity;
    private CheckBox cbxDualSim, cbxLocalToYun, cbxShowBandPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        editTimeSlot = findViewById(R.id.edit_setting_timeslot);
        editHeduohao = findViewById(R.id.edit_setting_heduohao);
        editYunPhone = findViewById(R.id.edit_setting_yun_phone);
        editCity = findViewById(R.id.edit_setting_city);
        cbxDualSim = findViewById(R.id.cbx_setting_dual_sim);
        cbxLocalToYun = findViewById(R.id.cbx_setting_local_to_yun);
        cbxShowBandPhone = findViewById(R.id.cbx_setting_show_band_phone);
        Button btnSave = findViewById(R.id.btn_setting_save);

        final UserInfo userInfo = (UserInfo) getApplication();
        // The fields show the values in memory, which after login are the ones load put there.
        editTimeSlot.setText(String.valueOf(userInfo.getCallTimeSlot()));
        editHeduohao.setText(userInfo.getHeduohaoNumber());
        editYunPhone.setText(userInfo.getYunPhone());
        editCity.setText(userInfo.getLocationCity());
        cbxDualSim.setChecked(userInfo.getDualSim());
        cbxLocalToYun.setChecked(userInfo.getLocalToYun());
        cbxShowBandPhone.setChecked(userInfo.getShowBandPhone());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is written on each save, unchanged ones too, so the saved set is
                // complete.
                SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                editor.putString("calltimeslot", editTimeSlot.getText().toString());
                editor.putString("heduohao", editHeduohao.getText().toString());
                editor.putString("yunphone", editYunPhone.getText().toString());
                editor.putString("city", editCity.getText().toString());
                editor.putBoolean("dualsim", cbxDualSim.isChecked());
                editor.putBoolean("localtoyun", cbxLocalToYun.isChecked());
                editor.putBoolean("showbandphone", cbxShowBandPhone.isChecked());
                // commit finishes before load reads the same preferences, so UserInfo gets exactly
                // the values just saved.
                editor.commit();
                // Reloading applies the same parsing and fallbacks as at login instead of copying
                // the field texts into UserInfo.
                load(userInfo, getSharedPreferences("Settings", MODE_PRIVATE));
                finish();
            }
        });
    }

    /**
     * Puts the saved settings into UserInfo. A call interval that was never saved, or is not a
     * number, and a 和多号 count that was never saved, or saved empty, fall back to UserInfo's
     * defaults.
     */
    public static void load(UserInfo userInfo, SharedPreferences settings) {
        // Passed as the saved text, or "" when it was never saved.
        userInfo.setCallTimeSlot(settings.getString("calltimeslot", ""));
        String heduohao = settings.getString("heduohao", "");
        // An empty count is handed over as null rather than as "".
        userInfo.setHeduohaoNumber(heduohao.isEmpty() ? null : heduohao);
        userInfo.setYunPhone(settings.getString("yunphone", ""));
        userInfo.setLocationCity(settings.getString("city", ""));
        // Flags that were never saved read as false.
        userInfo.setDualSim(settings.getBoolean("dualsim", false));
        userInfo.setLocalToYun(settings.getBoolean("localtoyun", false));
        userInfo.setShowBandPhone(settings.getBoolean("showbandphone", false));
    }
}
