/*
 * Robolectric tests for the tracking activity that a notification opens. The activity records each
 * open with a non-empty message ID as a row in a SQLite database. It then either views the message
 * link or starts the app's launcher activity. Before each test, ANDROID_ID is set to "device-1",
 * so the recorded device ID can be checked.
 */
package io.applink.applinkio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppLinkIOPushTrackingActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This component is unknown to the package manager until the second test registers it with a
     * MAIN/LAUNCHER filter.
     */
    private final ComponentName launcher = new ComponentName(context, "io.applink.applinkio.MainActivity");

    @Before
    public void setDeviceId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private Intent open(String messageID, String action, String link, String userID) {
        Intent intent = new Intent(context, AppLinkIOPushTrackingActivity.class)
                .putExtra("alio_messageID", messageID)
                .putExtra("alio_messageAction", action)
                .putExtra("alio_messageLink", link)
                .putExtra("alio_userID", userID);
        // Only onCreate runs. The activity the tracking activity starts is captured by the shadow
        // application and returned.
        Robolectric.buildActivity(AppLinkIOPushTrackingActivity.class, intent).create();
        return shadowOf(context).getNextStartedActivity();
    }

    private Cursor recorded() {
        // Opens the database file the activity writes to. Rows are ordered by id so they can be
        // matched against the opens in the order they happened.
        SQLiteDatabase db = context.openOrCreateDatabase("alio-analytics-prod-215.db", Context.MODE_PRIVATE, null);
        return db.rawQuery("select MessageID, UserID, PlatformDeviceID, OperatingSystem, UTCTimeStamp"
                + " from alio_v2_messages order by id", null);
    }

    private static void assertViews(String link, Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(link), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void linkActionsRecordTheOpenAndViewTheLink() throws Exception {
        // Taken two seconds early because the stored stamp has whole-second precision. For
        // example, an open at 12.9 s is stored as 12 s, which is earlier than any millisecond
        // reading taken at the moment of the open.
        long before = System.currentTimeMillis() - 2000;
        assertViews("https://example.com/offer", open("m-1", "LaunchWebURL", "https://example.com/offer", "user-1"));
        assertViews("shop://product/7", open("m-2", "LaunchDeepLink", "shop://product/7", "user-1"));

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Cursor rows = recorded();
        assertEquals(2, rows.getCount());
        for (String messageID : new String[] {"m-1", "m-2"}) {
            rows.moveToNext();
            assertEquals(messageID, rows.getString(0));
            assertEquals("user-1", rows.getString(1));
            assertEquals("device-1", rows.getString(2));
            assertEquals("Android", rows.getString(3));
            // Parsed in UTC with the same pattern AppLinkIO uses, so the stored text converts back
            // to epoch milliseconds.
            long stamp = utc.parse(rows.getString(4)).getTime();
            assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        }
    }

    @Test
    public void otherActionsOpenTheAppAndEmptyMessageIdsAreNotRecorded() throws Exception {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        assertEquals(launcher, open("m-3", "LaunchApp", null, null).getComponent());
        assertEquals(1, recorded().getCount());
        // An empty message ID still opens the app but adds no row, so the count stays at 1.
        assertEquals(launcher, open("", "LaunchApp", null, null).getComponent());
        assertEquals(1, recorded().getCount());
    }
}
