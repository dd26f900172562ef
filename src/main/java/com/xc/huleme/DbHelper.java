package com.xc.huleme;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * The local call log: one row a dialed number with the time it was dialed, counted by the mark
 * screens to warn of a call volume that risks the number being blocked.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "huleme.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE call_log (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, call_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void CallLogOnePhoneInsert(String strPhone) {
        ContentValues values = new ContentValues();
        values.put("phone", strPhone);
        values.put("call_time", System.currentTimeMillis());
        getWritableDatabase().insert("call_log", null, values);
    }

    /**
     * "" counts the calls since midnight, a number of minutes such as "60" or "30" those of the
     * last so many minutes.
     */
    public int CallLogCountSelect(String strMinutes) {
        long since;
        if (strMinutes.length() < 1) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            since = today.getTimeInMillis();
        } else {
            since = System.currentTimeMillis() - Integer.parseInt(strMinutes) * 60000L;
        }
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM call_log WHERE call_time >= ?", new String[]{String.valueOf(since)});
    }
}
