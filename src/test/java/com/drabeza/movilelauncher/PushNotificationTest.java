/*
 * Robolectric tests that run GCMLauncherService on a push intent with title, message and a "mov"
 * JSON extra, then check the single notification it posts. Before each test, an HttpServer on the
 * loopback address serves a 6×4 PNG at /big.png, and it is stopped after. The static block makes
 * URLConnection.getContent return the body stream, as on a device, so the service can decode the
 * image. When the image is found, the notification gets a big-picture style. When it is not, the
 * notification is posted without one.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.drabeza.kiwi.sdk.push.model.PushExtraKeys;
import com.drabeza.movilelauncher.services.GCMLauncherService;
import com.sun.net.httpserver.HttpServer;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.List;

/**
 * A push delivered to GCMLauncherService, as the platform would, posts its notification; the big
 * image comes from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    static {
        // Android's URLConnection.getContent() gives the body's stream for any type; the JVM's
        // turns images into AWT producers. The device is played here.
        try {
            // The content handler factory may be set only once per JVM. A second attempt throws an
            // Error, which is caught.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM
        }
    }

    private HttpServer server;
    private String base;

    @Before
    public void startImageServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6×4 bitmap compressed to PNG. The same width and height are checked after the service
        // decodes it.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/big.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The length is sent with the headers, so the body goes out fixed-length.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopImageServer() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static Notification push(String mov) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMLauncherService.class)
                .putExtra(PushExtraKeys.TITLE.getKey(), "New themes")
                .putExtra(PushExtraKeys.MESSAGE.getKey(), "Ten new themes this week")
                .putExtra("mov", mov);
        // handleIntent runs on the test thread, so the notification is posted by the time it
        // returns.
        Robolectric.buildIntentService(GCMLauncherService.class, intent).create().handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Each test starts with a fresh application, so exactly one notification is expected.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New themes", shadowOf(notification).getContentTitle().toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        return notification;
    }

    @Test
    public void pushWithBigImageGetsBigPictureStyle() {
        Notification notification = push("{\"bigImage\":\"" + base + "/big.png\","
                + "\"bigContentTitle\":\"Summer theme\",\"summaryText\":\"Free today\"}");

        Bitmap picture = shadowOf(notification).getBigPicture();
        assertEquals(6, picture.getWidth());
        assertEquals(4, picture.getHeight());
        assertEquals("Summer theme", shadowOf(notification).getBigContentTitle().toString());
        assertEquals("Free today", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void pushWhoseImageCannotBeHadIsPostedWithoutIt() {
        // No context serves /missing.png, so the image fetch fails. The notification must still be
        // posted.
        Notification notification = push("{\"bigImage\":\"" + base + "/missing.png\"}");

        assertNull(shadowOf(notification).getBigPicture());
        // No template means no big-picture style was set.
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
