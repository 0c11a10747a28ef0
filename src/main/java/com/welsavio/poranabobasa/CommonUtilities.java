package com.welsavio.poranabobasa;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    // give your server registration url here
	static final String SERVER_URL = "https://services.pushserver.example/device_tokens/";
	
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "NemiGCM";

    /**
     * Prefixed with the package name, so it does not clash with other apps' actions.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.welsavio.poranabobasa.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";

    /**
     * Broadcasts a message to be displayed.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers for this action read the text under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
