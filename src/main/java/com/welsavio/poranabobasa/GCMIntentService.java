/*
 * Reports each GCM callback to the screen through displayMessage. A new registration id is also
 * posted to the push server by ServerUtilities.register. Messages, unregistration and errors are
 * only reported, and an error carries its id in the text.
 */
package com.welsavio.poranabobasa;

import static com.welsavio.poranabobasa.CommonUtilities.displayMessage;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM's answers and messages, which the GCM library's receiver hands on to it.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        displayMessage(context, getString(R.string.gcm_registered));
        // This runs on the IntentService worker thread, so register's retries and pauses do not
        // hold up the UI.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        displayMessage(context, getString(R.string.gcm_unregistered));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        displayMessage(context, getString(R.string.gcm_message));
    }

    @Override
    protected void onError(Context context, String errorId) {
        displayMessage(context, getString(R.string.gcm_error, errorId));
    }
}
