/*
 * Handles broadcasts whose action extra picks a command: it first closes system dialogs such as
 * the notification shade. Then screenshot starts ScreenshotActivity in a fresh task, and cancel
 * calls an empty handler.
 */
package com.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenshotButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        if (action.equals("screenshot")) {
            startScreenshotActivity(context);
        } else if (action.equals("cancel")) {
            handleCancel();
        }
    }

    private void startScreenshotActivity(Context context) {
        Intent screenshotIntent = new Intent(context, ScreenshotActivity.class);
        // CLEAR_TASK with NEW_TASK lets a receiver context start the activity and replaces any
        // existing task for it.
        screenshotIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each capture gets its own file name, so no screenshot overwrites an earlier one.
        screenshotIntent.putExtra("file_name", String.valueOf(System.currentTimeMillis()));
        context.startActivity(screenshotIntent);
    }

    private void handleCancel() {
    }
}
