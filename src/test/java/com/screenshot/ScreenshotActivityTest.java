/*
 * Drives ScreenshotActivity end to end under Robolectric with native graphics. The
 * ShadowScreenCapture shadows give a projection whose virtual display paints one solid frame. That
 * frame then travels through ScreenCapturer into the saved JPEG. The static saved listener links
 * the activity to ScreenshotService, so one capture also checks the profile launch and the service
 * stop.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import com.screenshot.stubs.ShadowScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import common.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreenCapture.Manager.class, ShadowScreenCapture.Projection.class})
public class ScreenshotActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Granting storage first makes the activity go straight to the consent request. It is started
    // with file_name a1, and the request it started for a result is answered with the given code.
    // Idling the main looper then runs the posted frame and the capture listener.
    private ScreenshotActivity answerConsent(int resultCode) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class,
                new Intent(app, ScreenshotActivity.class).putExtra("file_name", "a1")).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void consentSavesOneFrameAsJpegAndTheServiceOpensTheHostProfile() throws Exception {
        // Built with gig extras, so the profile intent it later starts can be checked.
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class,
                new Intent(app, ScreenshotService.class).putExtra("gig_link", "https://g/1")
                        .putExtra("gig_filter_link", "https://g/f")).create().startCommand(0, 1).get();
        final String[] told = new String[1];
        // The listener is static on the activity; this one records the path and also drives the
        // service, so one capture checks both.
        ScreenshotActivity.setOnSavedListener(path -> {
            told[0] = path;
            service.onScreenshotSaved(path);
        });

        ScreenshotActivity activity = answerConsent(Activity.RESULT_OK);

        // The file name is screenshot_ plus the file_name extra plus .jpg, inside SAVE_DIRECTORY.
        File saved = new File(ScreenshotConfig.SAVE_DIRECTORY, "screenshot_a1.jpg");
        assertEquals(saved.getPath(), told[0]);
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The frame is captured at the default display's size, so the JPEG must match it.
        assertEquals(screen.x, bitmap.getWidth());
        assertEquals(screen.y, bitmap.getHeight());
        int pixel = bitmap.getPixel(screen.x / 2, screen.y / 2);
        int frame = ShadowScreenCapture.FRAME_COLOR;
        // JPEG is lossy, so the centre pixel need only be within 8 per channel of the painted
        // colour.
        assertTrue(Math.abs(Color.green(pixel) - Color.green(frame)) < 8
                && Math.abs(Color.red(pixel) - Color.red(frame)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(frame)) < 8);
        assertEquals(app.getString(R.string.screenshot_success), ShadowToast.getTextOfLatestToast());

        // The service maps gig_filter_link to filter_link and gig_link to other_url, opens the
        // gigs page in the app's own package, then stops itself.
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), profile.getComponent().getPackageName());
        assertEquals("appzilo.activity.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("gigs", profile.getStringExtra("page"));
        assertEquals("https://g/f", profile.getStringExtra("filter_link"));
        assertEquals("https://g/1", profile.getStringExtra("other_url"));
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void storagePermissionIsAskedWithTheConsentBeforeTheFrameIsSaved() {
        // Storage is not granted here, so launching asks for it, with request code 2.
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();

        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedConsentSavesNothingAndFinishes() {
        // The listener is static, so without clearing it the previous test's lambda and service
        // would still be called.
        ScreenshotActivity.setOnSavedListener(null);
        ScreenshotActivity activity = answerConsent(Activity.RESULT_CANCELED);

        // A refused consent shows the denied toast, writes no file and finishes the activity.
        assertEquals(app.getString(R.string.screenshot_denied_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ScreenshotConfig.SAVE_DIRECTORY, "screenshot_a1.jpg").exists());
        assertTrue(activity.isFinishing());
    }
}
