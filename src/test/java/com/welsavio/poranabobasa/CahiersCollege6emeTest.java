/*
 * Robolectric tests of the CahiersCollege6eme activity's Java side: start-up, the web view placed
 * by displayWebView, loading pages into it, vibration, opening links and tear-down. start() is the
 * shared entry point, also used by GcmTest and DVAudioTest, and Start uses installGcmService. It
 * installs the GCM service package first, because the activity's start throws on a device without
 * it. webLayout returns the activity's first content child, the layout that holds the web view, so
 * tests can inspect what displayWebView added.
 */
package com.welsavio.poranabobasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CahiersCollege6emeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the device's part: its GCM service is installed. */
    static void installGcmService() {
        PackageInfo gsf = new PackageInfo();
        // The activity's start-up only looks this package name up, so a PackageInfo carrying just
        // the name is enough.
        gsf.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
    }

    public static ActivityController<CahiersCollege6eme> start() {
        installGcmService();
        // setup() runs create, start, postCreate, resume and visible, so the controller holds a
        // fully started activity. Later calls such as destroy() continue from that state.
        return Robolectric.buildActivity(CahiersCollege6eme.class).setup();
    }

    private static LinearLayout webLayout(CahiersCollege6eme activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast relies on the web layout being the first view the activity adds to its content.
        return (LinearLayout) content.getChildAt(0);
    }

    @Test
    public void startsWithItsWebLayoutAndMessageReceiver() {
        CahiersCollege6eme activity = start().get();
        // The activity registers itself as the static instance while it starts.
        assertSame(activity, CahiersCollege6eme.getJavaActivity());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webLayout(activity).getLayoutParams().height);
        // The layout starts empty, and displayWebView adds the WebView to it later.
        assertEquals(0, webLayout(activity).getChildCount());
        // Exactly one receiver listens for this action, the one the activity registers. The
        // destroy test checks that it is gone afterwards.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION)).size());
    }

    @Test
    public void startStopsOnADeviceWithoutGcm() {
        // This calls Robolectric directly instead of start(), so no GCM package is installed and
        // the device check during start-up throws.
        assertThrows(UnsupportedOperationException.class,
                () -> Robolectric.buildActivity(CahiersCollege6eme.class).setup());
    }

    @Test
    public void displayWebViewPlacesATransparentScriptedWebView() {
        CahiersCollege6eme activity = start().get();
        // The arguments are x, y, width and height, in that order, as the margins and size
        // asserted below show.
        activity.displayWebView(10, 20, 300, 200);
        WebView webView = (WebView) webLayout(activity).getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        // A zero alpha makes the background fully transparent, so only the page's own content is
        // drawn.
        assertEquals(0x00000000, shadowOf(webView).getBackgroundColor());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertFalse(settings.getAllowFileAccess());
    }

    @Test
    public void updateURLLoadsThePageOverTheAssetsAndIgnoresAMalformedURL() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch returned = new CountDownLatch(1);
        AtomicBoolean readAfterReturn = new AtomicBoolean();
        server.createContext("/", exchange -> {
            try {
                // The handler waits until the test thread has come back from updateURL before it
                // answers. If the page were fetched on the calling thread, this wait would time
                // out after 5 s and readAfterReturn would stay false.
                readAfterReturn.set(returned.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] page = "<p>hello</p>\n<p>world</p>\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            CahiersCollege6eme activity = start().get();
            activity.displayWebView(0, 0, 100, 100);
            ShadowWebView webView = shadowOf((WebView) webLayout(activity).getChildAt(0));

            // A string that is not a URL loads nothing and throws nothing.
            activity.updateURL("no url");
            assertNull(webView.getLastLoadDataWithBaseURL());

            activity.updateURL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
            returned.countDown();
            // This polls at most 500 times, 10 ms apart, about 5 s in all. It idles the main
            // looper each round so the load posted back to the UI thread can run.
            for (int i = 0; i < 500 && webView.getLastLoadDataWithBaseURL() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("the page is read off the UI thread", readAfterReturn.get());
            ShadowWebView.LoadDataWithBaseURL loaded = webView.getLastLoadDataWithBaseURL();
            // The fetched text is loaded with the app's asset folder as its base, so relative
            // links in the page resolve against bundled assets.
            assertEquals("file:///android_asset/", loaded.baseUrl);
            assertEquals("<p>hello</p>\n<p>world</p>\n", loaded.data);
            assertEquals("text/html", loaded.mimeType);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removeWebViewRemovesItAndIsHarmlessBeforeAny() {
        CahiersCollege6eme activity = start().get();
        // This is called before any web view exists, to show that doing so does no harm.
        activity.removeWebView();
        activity.displayWebView(0, 0, 100, 100);
        activity.removeWebView();
        assertEquals(0, webLayout(activity).getChildCount());
    }

    @Test
    public void vibrateVibratesFor500Ms() {
        start().get().vibrate();
        assertEquals(500, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
    }

    @Test
    public void openURLOpensThePageInTheBrowser() {
        CahiersCollege6eme activity = start().get();
        CahiersCollege6eme.openURL("https://example.org/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/page"), intent.getData());
    }

    @Test
    public void destroyCancelsTheRegisterTaskAndUnregistersTheReceiver() {
        // With the executor paused, the register task cannot run, so it is still pending when
        // destroy is called.
        GcmTest.pauseAsyncTasks();
        // A stored id without the on-server flag makes start-up create a register task instead of
        // asking GCM again.
        GcmTest.storeRegistrationId("device-1"); // not yet on the server
        ActivityController<CahiersCollege6eme> controller = start();
        android.os.AsyncTask<?, ?, ?> task = controller.get().mRegisterTask;

        controller.destroy();
        assertTrue(task.isCancelled());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION)).isEmpty());
    }
}
