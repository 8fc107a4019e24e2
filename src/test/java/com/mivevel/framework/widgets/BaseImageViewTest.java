/*
 * Robolectric tests of BaseImageView. Clipping to a circle or to rounded corners is checked by
 * drawing the view into a 40 px bitmap and reading single pixels. Loading goes through Glide from
 * an HTTP server on the loopback address, covering the crossfade from the placeholder and an
 * animated GIF result. The last test reads Glide's private fields to check the memory cache size
 * and decode format it was built with.
 */
package com.mivevel.framework.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.mivevel.cig.R;
import com.mivevel.cig.activity.InfoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseImageViewTest {

    private final InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

    /**
     * The 40 px size matches the laid-out view, so source and drawn pixels line up one to one.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Draws onto a fresh bitmap that starts fully transparent, so areas cut away by the clip read
     * as Color.TRANSPARENT.
     */
    private static Bitmap draw(View view) {
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    /**
     * An exact 40 by 40 measure and layout give the view bounds to clip against without attaching
     * it to a window.
     */
    private BaseImageView sized(BaseImageView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 40);
        return view;
    }

    @Test
    public void clipsToItsCircleOrCorners() {
        BaseImageView circle = sized(new BaseImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circleRadius, "30px").build()));
        circle.setImageBitmap(solid(Color.RED));
        Bitmap drawn = draw(circle);
        assertEquals(Color.RED, drawn.getPixel(20, 20));
        assertEquals(Color.RED, drawn.getPixel(20, 1));
        // The corner pixel (2,2), about 25.5 px from the centre (20,20), is cut away, while
        // (20,1), only 19 px from the centre, stays red.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(2, 2));

        BaseImageView corners = sized(new BaseImageView(activity, Robolectric.buildAttributeSet().build()));
        corners.setImageBitmap(solid(Color.RED));
        corners.roundCorners(40, 0, 0, 0);   // the top left curve spans half the radius
        drawn = draw(corners);
        assertEquals(Color.TRANSPARENT, drawn.getPixel(2, 2));
        // Only the first radius is non-zero, and the pixels by the top right and bottom left
        // corners stay red, so that argument shapes only the top left corner.
        assertEquals(Color.RED, drawn.getPixel(37, 2));
        assertEquals(Color.RED, drawn.getPixel(2, 37));
    }

    /** A server that answers every request with the bytes given. */
    private static HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The content length is sent as the exact body size before the body is written, and
            // closing the stream completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A 40 px square image view on the screen. */
    private BaseImageView shown() {
        BaseImageView view = sized(new BaseImageView(activity));
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    @Test
    public void downloadsWithGlideAndCrossfadesFromTheOldImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = serve(png.toByteArray());
        try {
            BaseImageView view = shown();
            final Bitmap[] loaded = {null};
            view.downloadImage("http://localhost:" + server.getAddress().getPort() + "/blue.png", R.drawable.ic_flash_on,
                    image -> loaded[0] = image);
            // Glide decodes off the main thread, so the test idles until both the crossfade
            // drawable is set and the callback has delivered the bitmap.
            idleUntil(() -> view.getDrawable() instanceof CrossfadeBitmapDrawable && loaded[0] != null);
            assertEquals(Color.BLUE, loaded[0].getPixel(0, 0));

            // Measuring and laying out again gives the view its 40 px bounds before it is drawn by
            // hand.
            sized(view);
            assertEquals(Color.WHITE, draw(view).getPixel(20, 5));   // the old white icon, still in front
            // Advancing the clock by the full FADE_DURATION completes the crossfade, leaving only
            // the downloaded blue image.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CrossfadeBitmapDrawable.FADE_DURATION));
            assertEquals(Color.BLUE, draw(view).getPixel(20, 5));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAnimatedGifIsShownAsItIs() throws Exception {
        // two 1x1 frames, red then blue
        HttpServer server = serve(Base64.getDecoder().decode("R0lGODlhAQABAIAAAP8AAAAA/yH5BAAKAAAALAAAAAABAAEAAAICRAEAIfkEAAoAAAAsAAAAAAEAAQAAAgJMAQA7"));
        try {
            BaseImageView view = shown();
            view.downloadImage("http://localhost:" + server.getAddress().getPort() + "/anim.gif", R.drawable.ic_flash_on);
            // A GIF is kept as Glide's GifDrawable instead of being turned into a still bitmap.
            idleUntil(() -> view.getDrawable() instanceof GifDrawable);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void glideTakesTheModuleOptions() {
        Glide glide = Glide.get(activity);
        // Both values are read by reflection from private Glide fields, so the field names must
        // match the Glide version in use.
        LruResourceCache cache = ReflectionHelpers.getField(glide, "memoryCache");
        // 50 * 1024 * 1024 is 52,428,800 bytes.
        assertEquals(50 * 1024 * 1024, cache.getMaxSize());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
