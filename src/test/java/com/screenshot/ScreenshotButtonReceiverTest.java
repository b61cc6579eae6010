/*
 * Tests ScreenshotButtonReceiver under Robolectric. Both actions close system dialogs by
 * broadcast. Only "screenshot" also opens ScreenshotActivity in a new task with a file name.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotButtonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The intent is explicit, so the receiver gets it; the last recorded broadcast is the one the
     * receiver sent in turn.
     */
    private String sendAndGetLastBroadcast(String action) {
        app.sendBroadcast(new Intent(app, ScreenshotButtonReceiver.class).putExtra("action", action));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void screenshotClosesSystemDialogsAndOpensCaptureInFreshTaskWhileCancelOnlyCloses() {
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sendAndGetLastBroadcast("screenshot"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
        // The flags are compared exactly: the capture opens as a new task with any old task
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertNotNull("each capture needs its own file name", started.getStringExtra("file_name"));

        // Cancel sends the same close broadcast but starts nothing.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sendAndGetLastBroadcast("cancel"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
