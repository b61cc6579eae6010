/*
 * Tests ScreenshotService's overlay under Robolectric on a fixed xxhdpi screen. On start the
 * service adds two windows, the floating button and a hidden remove target. Drags move the button,
 * and releases clamp it and slide it to an edge. A long press shows the target, and dropping on it
 * stops the service. A tap checks usage access and the foreground app, then starts the capture or
 * shows an error dialog.
 */
package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import common.R;

/**
 * On a 1080x1920 screen at 3 px per dp, as the service's comments reckon: the button is 156 px, the remove
 * icon 60 px and the margin 75 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenshotServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenshotService service;
    private View button;
    private View remove;

    /**
     * Every test starts a fresh service with file_name a1 and gig links; top_most_app and
     * opened_app vary. The two overlay windows are read back from the window manager.
     */
    private void start(String topMostApp, String openedApp) {
        Intent intent = new Intent(app, ScreenshotService.class)
                .putExtra("file_name", "a1").putExtra("gig_link", "https://g/1")
                .putExtra("gig_filter_link", "https://g/f").putExtra("top_most_app", topMostApp)
                .putExtra("opened_app", openedApp);
        service = Robolectric.buildService(ScreenshotService.class, intent).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The service adds the button window and then the remove window, so they are the last two
        // views in that order.
        button = views.get(views.size() - 2);
        remove = views.get(views.size() - 1);
        // Runs what the service posted while starting.
        idle(0);
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, int x, int y) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A down and an up at one point, with no looper time between them.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        touch(MotionEvent.ACTION_UP, 900, 1700);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * Allows the get_usage_stats op for this app's uid and package. It also records one daily
     * usage entry last used a second ago, so `foreground` is the most recent app.
     */
    private void grantUsageAccess(String foreground) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(foreground)
                        .setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
    }

    /**
     * Makes getPackageInfo find the package, which is what isAppInstalled checks.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startAddsButtonNearBottomRightAndHiddenRemoveView() {
        start("com.top", "https://o/1");
        // 894 = 1080 − 156 − 30 and 1674 = 1920 − 156 − 90.
        assertEquals(894, params(button).x);
        assertEquals(1674, params(button).y);
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void dragFollowsFingerThenClampsAboveBottomAndSlidesToFingersEdge() {
        start("com.top", "https://o/1");
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        touch(MotionEvent.ACTION_MOVE, 300, 1000);
        // The down at 900,1700 hit 6,26 px inside the button at 894,1674, so a finger at 300,1000
        // places it at 294,974.
        assertEquals(294, params(button).x);
        assertEquals(974, params(button).y);
        // Releasing at y 1900 would put the top at 1874, so it is clamped to 1920 − 156 − 75 =
        // 1689. x 300 lies left of the 540 midpoint, so the button slides to 0 during the idle.
        touch(MotionEvent.ACTION_UP, 300, 1900);
        idle(300);
        assertEquals(0, params(button).x);
        assertEquals(1920 - 156 - 75, params(button).y);
    }

    @Test
    public void releaseAboveTopClampsToZeroAndRightHalfSlidesToRightEdge() {
        start("com.top", "https://o/1");
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        // y would be −26 and clamps to 0. x 800 is right of 540, so the button ends at 1080, the
        // screen width.
        touch(MotionEvent.ACTION_UP, 800, 0);
        idle(300);
        assertEquals(1080, params(button).x);
        assertEquals(0, params(button).y);
    }

    @Test
    public void longPressThenDropOnRemoveTargetHidesButtonAndStopsAfterSlide() {
        start("com.top", "https://o/1");
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        // Holding 500 ms shows the remove window; 300 ms more lets it rise to y 1680.
        idle(500);
        assertEquals(View.VISIBLE, remove.getVisibility());
        idle(300);
        assertEquals(1680, params(remove).y);

        // Over the target the 60 px icon grows to 90 px, centred on x 540 with its left edge at
        // 495. The button sits 48 px, half of 156 − 60, past that edge and past the target's top.
        touch(MotionEvent.ACTION_MOVE, 540, 1800);
        assertEquals(90, remove.findViewById(R.id.btn_remove_floating_view).getLayoutParams().width);
        assertEquals(495 + (156 - 60) / 2, params(button).x);
        assertEquals(1680 + (156 - 60) / 2, params(button).y);

        // The button hides at once, but the service stops only after a further 500 ms.
        touch(MotionEvent.ACTION_UP, 540, 1800);
        assertEquals(View.GONE, button.getVisibility());
        assertNull(shadowOf(app).getNextStoppedService());
        idle(500);
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void longPressReleasedOutsideRemoveZoneSlidesTargetAwayAndKeepsRunning() {
        start("com.top", "https://o/1");
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        idle(800);
        touch(MotionEvent.ACTION_MOVE, 540, 1800);
        // Entering the target and then leaving it returns the icon to 60 px.
        touch(MotionEvent.ACTION_MOVE, 100, 500);
        assertEquals(60, remove.findViewById(R.id.btn_remove_floating_view).getLayoutParams().width);
        touch(MotionEvent.ACTION_UP, 100, 500);
        // After a release away from it, the remove window slides to just below the screen, at 1920
        // plus its height.
        idle(500);
        assertEquals(1920 + remove.getHeight(), params(remove).y);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void tapWithoutUsageAccessOpensUsageAccessSettings() {
        // Without the usage-stats op the tap sends the user to the usage access settings instead.
        start("com.top", "https://o/1");
        tap();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void tapHeld600msOrMoved10pxTakesNoScreenshot() throws InterruptedException {
        // Usage access is granted and the foreground app matches, so only the hold time or the
        // movement can stop a capture.
        grantUsageAccess("com.top");
        start("com.top", "https://o/1");
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        // Thread.sleep passes real time without idling the looper; the held press is then not
        // taken as a tap.
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP, 900, 1700);
        touch(MotionEvent.ACTION_DOWN, 900, 1700);
        // A 10 px move between down and up is not taken as a tap.
        touch(MotionEvent.ACTION_UP, 910, 1700);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapOnTargetAppStartsCaptureWithServiceAsListener() {
        grantUsageAccess("com.top");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://o/2"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.top";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        // the foreground app is top_most_app, is in its comma-separated list, or can view the opened_app URL
        String[][] cases = {{"com.top", "com.task"}, {"com.x,com.top", "https://o/1"}, {"com.x", "https://o/2"}};
        // Each start builds a new service and picks up its new windows.
        for (String[] extras : cases) {
            start(extras[0], extras[1]);
            tap();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("a1", started.getStringExtra("file_name"));
            // Before the capture starts, the tapped service is set as the activity's static saved
            // listener.
            assertEquals(service, ReflectionHelpers.getStaticField(ScreenshotActivity.class, "savedListener"));
        }
    }

    @Test
    public void tapOnOtherAppShowsErrorWhoseOkOpensUrlOrLaunchesTopAppOrOpensStore() {
        // The foreground app matches neither extra, so every tap shows the error dialog.
        grantUsageAccess("com.elsewhere");
        install("com.top");
        install("com.android.vending");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.top");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new android.content.pm.ActivityInfo();
        main.activityInfo.packageName = "com.top";
        main.activityInfo.name = "com.top.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
        // Expected OK results: a URL opened_app opens that URL. Otherwise an installed top app
        // with a launcher entry is launched. With the store package as the top app, a market
        // details link for opened_app opens.
        String[][] cases = {
                {"com.top", "https://o/1", "https://o/1"},
                {"com.top", "com.task", "com.top.Main"},
                {"com.android.vending", "com.task", "market://details?id=com.task"}};
        for (String[] extras : cases) {
            start(extras[0], extras[1]);
            tap();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.screenshot_error),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            Intent opened = shadowOf(app).getNextStartedActivity();
            // A launch intent is compared by its class name, a view intent by its data.
            assertEquals(extras[2], opened.getComponent() != null
                    ? opened.getComponent().getClassName() : opened.getDataString());
        }
    }
}
