package com.welsavio.poranabobasa;

import static com.welsavio.poranabobasa.CommonUtilities.SERVER_URL;
import static com.welsavio.poranabobasa.CommonUtilities.TAG;
import static com.welsavio.poranabobasa.CommonUtilities.displayMessage;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's push server at SERVER_URL.
 */
public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MILLI_SECONDS = 1000;

    /**
     * Sends the registration id to the push server, trying MAX_ATTEMPTS times with a doubling
     * pause, and marks the app registered on the server when it succeeds.
     *
     * @return whether the server took the id.
     */
    static boolean register(final Context context, final String regId) {
        Log.i(TAG, "registering device (regId = " + regId + ")");
        long backoff = BACKOFF_MILLI_SECONDS;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
                post(SERVER_URL, "token=" + URLEncoder.encode(regId, "UTF-8"));
                GCMRegistrar.setRegisteredOnServer(context, true);
                displayMessage(context, context.getString(R.string.server_registered));
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // The activity cancelled the task: stop trying.
                    Thread.currentThread().interrupt();
                    return false;
                }
                backoff *= 2;
            }
        }
        displayMessage(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));
        return false;
    }

    /** POSTs a form body to the endpoint; an answer other than 2xx is an IOException. */
    private static void post(String endpoint, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            conn.disconnect();
        }
    }
}
