/*
 * Returns the current time in UTC as a "yyyy-MM-dd HH:mm:ss" string, formatted with a US locale so
 * the digits do not follow the device locale.
 */
package io.applink.applinkio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppLinkIO {
    public static String getUTCTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
