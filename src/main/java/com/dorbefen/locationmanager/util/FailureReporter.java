/*
 * A Runnable meant for a Handler on the main thread; run shows the title and message as one long
 * toast, with the title on the first line.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user of a failure; posted to the main thread.
 */
public class FailureReporter implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public FailureReporter(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
