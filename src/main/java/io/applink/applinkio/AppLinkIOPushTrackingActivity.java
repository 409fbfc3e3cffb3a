/*
 * Opened when a notification is tapped, it records the open locally and then sends the user on. If
 * the "alio_messageID" extra is non-empty, it writes one row with message ID, user ID, device ID,
 * OS name and a UTC timestamp into a private SQLite database, creating the table on first use. It
 * then either opens "alio_messageLink" with ACTION_VIEW for the two link actions, or starts this
 * app's own launch activity.
 */
package io.applink.applinkio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

public class AppLinkIOPushTrackingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String alio_messageID = extras.getString("alio_messageID");
        String alio_messageAction = extras.getString("alio_messageAction");
        String alio_messageLink = extras.getString("alio_messageLink");
        String alio_userID = extras.getString("alio_userID");
        // Only the database write depends on the message ID; the navigation further down runs
        // either way.
        if(!TextUtils.isEmpty(alio_messageID)) {
            String UTCTimeStamp = AppLinkIO.getUTCTimeStamp();
            String OperatingSystem = "Android";
            String PlatformDeviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String sql = "insert into alio_v2_messages (id, MessageID, UserID, PlatformDeviceID, OperatingSystem, UTCTimeStamp) VALUES (?, ?, ?, ?, ?, ?)";

            // Creates the database file in the app's private storage if it does not exist yet.
            SQLiteDatabase db = this.getApplicationContext().openOrCreateDatabase("alio-analytics-prod-215.db", MODE_PRIVATE, null);
            db.execSQL("create table if not exists alio_v2_messages (id integer primary key autoincrement, MessageID text, UserID text, PlatformDeviceID text, OperatingSystem text, UTCTimeStamp text)");
            db.beginTransactionNonExclusive();
            SQLiteStatement stmt = db.compileStatement(sql);

            // Binding null to the autoincrement id column lets SQLite assign the next row id.
            stmt.bindNull(1);
            stmt.bindString(2, alio_messageID);
            // bindObjectToProgram binds SQL NULL for a null value, whereas bindString would throw,
            // so a missing user ID or device ID is still stored.
            DatabaseUtils.bindObjectToProgram(stmt, 3, alio_userID);
            DatabaseUtils.bindObjectToProgram(stmt, 4, PlatformDeviceID);
            stmt.bindString(5, OperatingSystem);
            stmt.bindString(6, UTCTimeStamp);

            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            // Without this call, endTransaction would roll the insert back rather than commit it.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        // Any other action, including a missing one, falls through to launching the app.
        if("LaunchDeepLink".equals(alio_messageAction) || "LaunchWebURL".equals(alio_messageAction)) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alio_messageLink));
            // FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of the back stack once the
            // user leaves it.
            viewIntent.setFlags(viewIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(viewIntent);
        } else {
            PackageManager pm = getApplicationContext().getPackageManager();

            ApplicationInfo ai;
            try {
                // Looks up this app's own package so its launcher intent can be fetched below.
                ai = pm.getApplicationInfo( this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                ai = null;
            }
            Intent launchIntent = new Intent(pm.getLaunchIntentForPackage(ai.packageName));
            launchIntent.setFlags(launchIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(launchIntent);

        }
    }

}
