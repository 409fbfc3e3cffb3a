/*
 * Robolectric tests for the push broadcast receiver, which turns a RECEIVE intent carrying alio_
 * extras into a notification. Before each test a local HTTP server starts serving one small PNG
 * and counting requests; it stops after the test. This lets picture pushes and Picasso prefetching
 * be checked without reaching the network. Pushes are sent as broadcasts and the main looper is
 * then drained. Work that runs off the main thread, such as image downloads, is awaited by
 * polling.
 */
package io.applink.applinkio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppLinkIOBroadcastReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Counts hits on the local server, so the prefetch test can prove the picture was downloaded
     * exactly once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String pictureUrl;

    @Before
    public void servePicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Uses odd 7x5 dimensions so the picture test can tell that the notification holds this
        // exact image.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build pictureUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The content length is the exact byte count of the encoded PNG, written in one piece
            // before the exchange is closed.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        pictureUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void push(String body, String messageID, String attachmentUrl) {
        // Sends an intent with the push RECEIVE action, restricted to this app's package so only
        // its own receivers get it. The attachment URL may be null for text-only pushes.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName())
                .putExtra("alio_title", "Title " + messageID)
                .putExtra("alio_body", body)
                .putExtra("alio_messageID", messageID)
                .putExtra("alio_messageAction", "LaunchWebURL")
                .putExtra("alio_messageLink", "https://example.com/" + messageID)
                .putExtra("alio_userID", "user-1")
                .putExtra("alio_attachment_url", attachmentUrl);
        context.sendBroadcast(push);
        // Broadcasts are dispatched on the main looper, so idling it runs the receiver before push
        // returns.
        shadowOf(getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 rounds, each advancing simulated time by 50 ms and sleeping 10 ms of
        // real time, so background downloads get about two seconds. The assertion after the loop
        // fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void textPushShowsOneNotificationThatOpensTheTrackingActivity() {
        // An empty body is expected to produce no notification at all.
        push("", "m-0", null);
        assertEquals(0, shadowOf(notificationManager).size());

        // After two text pushes the test expects a single notification showing the second one, so
        // the later push replaces the earlier one instead of adding to it.
        push("first body", "m-1", null);
        push("second body", "m-2", null);

        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("alio_channel_01", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("alio_channel_01"));
        assertEquals("Title m-2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The saved intent is the one wrapped by the notification's PendingIntent. It must target
        // the tracking activity and carry the message extras through unchanged.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLinkIOPushTrackingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m-2", opened.getStringExtra("alio_messageID"));
        assertEquals("LaunchWebURL", opened.getStringExtra("alio_messageAction"));
        assertEquals("https://example.com/m-2", opened.getStringExtra("alio_messageLink"));
        assertEquals("user-1", opened.getStringExtra("alio_userID"));
    }

    @Test
    public void picturePushShowsTheDownloadedPicture() throws Exception {
        // A push whose attachment address cannot be fetched is still expected to show a
        // notification.
        push("plain body", "m-3", "bad://address");
        waitFor(() -> shadowOf(notificationManager).size() > 0);
        push("picture body", "m-4", pictureUrl);
        waitFor(() -> shadowOf(notificationManager).size() > 0);

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The picture and summary text are the extras that a big-picture style sets. A 7x5 bitmap
        // there means the served PNG was decoded into the notification.
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(7, picture.getWidth());
        assertEquals(5, picture.getHeight());
        assertEquals("picture body", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void downloadBitmapPrefetchesIntoMemory() throws Exception {
        // Records the size of Picasso's memory cache before the prefetch, so any growth shows the
        // picture landed in memory.
        int cached = Picasso.with(context).getSnapshot().size;
        new AppLinkIOBroadcastReceiver().downloadBitmap(context, pictureUrl);
        waitFor(() -> Picasso.with(context).getSnapshot().size > cached);

        ImageView view = new ImageView(context);
        // Loading the same URL afterwards should be served from memory. The drawable is then set
        // immediately, and the request count stays at 1.
        Picasso.with(context).load(pictureUrl).into(view);

        assertNotNull(view.getDrawable());
        assertEquals(1, requests.get());
    }
}
