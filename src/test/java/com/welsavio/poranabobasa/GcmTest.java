/*
 * Robolectric tests of the activity's GCM registration, run against a local push server that is
 * started before each test and stopped after it. Three helpers play the device's part.
 * pauseAsyncTasks holds back the activity's register task, storeRegistrationId sets up an id kept
 * from an earlier start, and answerFromGcm delivers a GCM broadcast and runs the service it
 * starts. The tests cover a first start, a later start with the server up or down, a start with
 * nothing left to do, and how GCM's messages, errors and unregistration show in mDisplay.
 */
package com.welsavio.poranabobasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpsServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer pushServer;

    @Before
    public void startPushServer() throws Exception {
        // tokens is static, so it is cleared before each test to keep tokens from earlier tests
        // out of the assertions.
        PushServer.tokens.clear();
        pushServer = PushServer.start();
    }

    @After
    public void stopPushServer() {
        // A test that stops the server itself sets this field to null, so it is not stopped a
        // second time.
        if (pushServer != null) {
            pushServer.stop(0);
        }
    }

    /** Holds the activity's AsyncTasks until the test runs them. */
    static PausedExecutorService pauseAsyncTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        // Every AsyncTask started after this call goes to the paused executor and runs only when
        // runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    /** Plays an earlier start: the GCM library has stored this registration id. */
    static void storeRegistrationId(String regId) {
        // This is the same preferences file and key that GCMRegistrar reads, so the activity finds
        // the id already stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .edit().putString("regId", regId).commit();
    }

    /**
     * Plays GCM, which broadcasts its answer to the app, and the host, which runs the service that
     * the app's receiver starts.
     */
    static void answerFromGcm(Intent answer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(answer.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service without running it, so the test builds the named
        // class and calls handleIntent itself.
        Intent service = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> serviceClass =
                Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(serviceClass, service).create().handleIntent();
        // This delivers the display broadcasts the service sent, so mDisplay shows them before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String display(CahiersCollege6eme activity) {
        return activity.mDisplay.getText().toString();
    }

    @Test
    public void firstStartRegistersWithGcmAndThePushServer() throws Exception {
        CahiersCollege6eme activity = CahiersCollege6emeTest.start().get();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(CommonUtilities.SENDER_ID, register.getStringExtra("sender"));

        // The service stores, reports and posts the new id within this call, because answerFromGcm
        // runs the service synchronously.
        answerFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));

        assertEquals("device-1", GCMRegistrar.getRegistrationId(app));
        assertEquals(Arrays.asList("device-1"), PushServer.tokens);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        // Each displayMessage call adds one line, and here registration succeeded on attempt 1 of
        // 3.
        assertEquals(app.getString(R.string.gcm_registered) + "\n"
                + app.getString(R.string.server_registering, 1, 3) + "\n"
                + app.getString(R.string.server_registered) + "\n", display(activity));
    }

    @Test
    public void laterStartSendsTheStoredIdToThePushServer() throws Exception {
        PausedExecutorService registerTask = pauseAsyncTasks();
        storeRegistrationId("device-2");
        CahiersCollege6eme activity = CahiersCollege6emeTest.start().get();
        // This runs the queued register task, which posts the stored id to the push server without
        // asking GCM for a new one.
        registerTask.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("device-2"), PushServer.tokens);
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertNull(activity.mRegisterTask);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laterStartUnregistersFromGcmWhenThePushServerIsDown() throws Exception {
        // With the server down every POST fails, so register uses all three attempts.
        pushServer.stop(0);
        pushServer = null;
        PausedExecutorService registerTask = pauseAsyncTasks();
        storeRegistrationId("device-3");
        CahiersCollege6eme activity = CahiersCollege6emeTest.start().get();
        long started = System.nanoTime();
        registerTask.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // Trace: attempt 1 fails and is followed by a 1000 ms sleep, then attempt 2 fails and is
        // followed by a 2000 ms sleep. Attempt 3 fails and breaks out of the loop without
        // sleeping, so at least 3 s pass.
        assertTrue("pauses of 1 s and 2 s", System.nanoTime() - started >= 3_000_000_000L);
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        // Once register has returned false, the activity sends UNREGISTER to the GCM package.
        Intent unregister = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
        assertEquals("com.google.android.gsf", unregister.getPackage());
        assertTrue(display(activity).endsWith(app.getString(R.string.server_registering, 3, 3) + "\n"
                + app.getString(R.string.server_register_error, 3) + "\n"));
    }

    @Test
    public void startRegisteredOnBothSendsNothing() {
        storeRegistrationId("device-4");
        GCMRegistrar.setRegisteredOnServer(app, true);
        CahiersCollege6eme activity = CahiersCollege6emeTest.start().get();

        // With an id stored and the on-server flag set, start-up creates no task and sends nothing
        // to GCM or the server.
        assertNull(activity.mRegisterTask);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Collections.emptyList(), PushServer.tokens);
    }

    @Test
    public void messagesUnregistrationAndErrorsFromGcmAreReported() throws Exception {
        storeRegistrationId("device-5");
        GCMRegistrar.setRegisteredOnServer(app, true);
        CahiersCollege6eme activity = CahiersCollege6emeTest.start().get();

        answerFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi"));
        // An error answer goes to onError and leaves the stored id as it was, as the next
        // assertion checks.
        answerFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("device-5", GCMRegistrar.getRegistrationId(app));
        // An unregistered answer clears the stored id to the empty string before onUnregistered
        // reports it.
        answerFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.welsavio.poranabobasa"));

        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertEquals(app.getString(R.string.gcm_message) + "\n"
                + app.getString(R.string.gcm_error, "SERVICE_NOT_AVAILABLE") + "\n"
                + app.getString(R.string.gcm_unregistered) + "\n", display(activity));
    }
}
