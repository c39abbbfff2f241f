/*
 * Checks that CaptchaActivity loads its image from the "url" extra and returns the typed answer. A
 * loopback HTTP server serves a 60x20 solid blue PNG. Each test starts the activity and repeatedly
 * renders the window, reading the captcha's centre pixel until it leaves the grey placeholder. The
 * first test then expects blue, a single fetch and a result carrying the answer and the sid. The
 * second asks for a path the server has no handler for and expects the red error image.
 */
package com.eltezo.vk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.banana.brain.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

// Native graphics, so that a failed decode can't pass for an image.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptchaActivityTest {
    /**
     * Counts hits on the captcha path so a test can check the image was fetched exactly once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private CaptchaActivity activity;
    private ImageView captcha;

    @Before
    public void serveCaptcha() throws Exception {
        Bitmap image = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();

        // Port 0 lets the system pick a free port, which showCaptcha reads back when it builds the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/captcha.png", exchange -> {
            requests.incrementAndGet();
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the screen, draws it until the load ends and lets Ion's fade-in finish. */
    private int showCaptcha(String path) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        activity = Robolectric.buildActivity(CaptchaActivity.class,
                new Intent().putExtra("sid", "sid42").putExtra("url", url)).setup().get();
        captcha = activity.findViewById(R.id.captcha);
        int placeholder = Color.rgb(158, 158, 158);
        int shown = placeholder;
        // Sleeping gives the loader's own thread real time, while idleFor advances the paused main
        // looper. The loop ends at the first non-placeholder pixel or after 500 rounds.
        for (int i = 0; i < 500 && shown == placeholder; i++) {
            Thread.sleep(20);
            shown = drawCaptcha(Duration.ofMillis(20));
        }
        // The extra second lets the fade-in finish, so the pixel is the image's own colour and not
        // a blend with the placeholder.
        return drawCaptcha(Duration.ofSeconds(1));
    }

    /** Runs the main looper for the given time, draws the window and reads the captcha's centre. */
    private int drawCaptcha(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        captcha.getLocationInWindow(at);
        // Centre of the captcha view in window coordinates, inside the bitmap drawn from the decor
        // view.
        return screen.getPixel(at[0] + captcha.getWidth() / 2, at[1] + captcha.getHeight() / 2);
    }

    @Test
    public void showsTheServedCaptchaAndReturnsTheAnswer() throws Exception {
        assertEquals(Color.BLUE, showCaptcha("/captcha.png"));
        assertEquals(1, requests.get());
        Drawable drawable = captcha.getDrawable();
        // A 60x20 intrinsic size shows the drawable is the decoded served image, not the
        // placeholder or the error image.
        assertEquals(60, drawable.getIntrinsicWidth());
        assertEquals(20, drawable.getIntrinsicHeight());

        ((EditText) activity.findViewById(R.id.code)).setText("x7k2");
        activity.findViewById(R.id.button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Submitting finishes with result code 4, returns the typed text under "key" and echoes
        // the "sid" extra.
        assertEquals(4, shadow.getResultCode());
        assertEquals("x7k2", shadow.getResultIntent().getStringExtra("key"));
        assertEquals("sid42", shadow.getResultIntent().getStringExtra("sid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorImageWhenTheCaptchaIsMissing() throws Exception {
        assertEquals(Color.rgb(211, 47, 47), showCaptcha("/missing.png"));
    }
}
