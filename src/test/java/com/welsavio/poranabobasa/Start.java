/*
 * A runnable walkthrough that prints each step to standard output. It starts the push server,
 * finds the launcher activity through the package manager as a device would, and drives one GCM
 * registration with the GcmTest helpers. It asserts nothing, so it fails only if a step throws.
 */
package com.welsavio.poranabobasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * The README's start command: the host (Robolectric) starts the launcher activity from the
 * manifest on a device whose GCM service this run plays, with the push server stand-in up, and
 * prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpsServer pushServer = PushServer.start();
        try {
            CahiersCollege6emeTest.installGcmService();
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest, so this follows whichever activity is
            // declared as the launcher instead of naming CahiersCollege6eme.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("started " + launcher.getName()
                    + "; getJavaActivity() returns it: " + (CahiersCollege6eme.getJavaActivity() == activity));
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("content views: " + content.getChildAt(0).getClass().getSimpleName()
                    + " (web layout), " + content.getChildAt(1).getClass().getSimpleName() + " (mDisplay)");

            Intent register = shadowOf(app).getNextStartedService();
            System.out.println("sent to the GCM service: " + register.getAction()
                    + " sender=" + register.getStringExtra("sender"));
            GcmTest.answerFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("registration_id", "device-from-start"));
            System.out.println("stored registration id: " + GCMRegistrar.getRegistrationId(app)
                    + "; registered on the push server: " + GCMRegistrar.isRegisteredOnServer(app));
            // The cast assumes the launcher is CahiersCollege6eme, which the getJavaActivity
            // output above confirms.
            System.out.print("shown in mDisplay:\n" + ((CahiersCollege6eme) activity).mDisplay.getText());
        } finally {
            // The server is stopped in finally so that port 443 is freed even when a step throws.
            pushServer.stop(0);
        }
    }
}
