/*
 * Runs a draggable overlay button over other apps. A tap checks through usage stats that the
 * expected app is in front, then launches ScreenshotActivity with this service as its saved
 * listener. onCreate adds the 52 dp button and a hidden remove target to the window manager.
 * onTouch moves the button, reveals the target after a 500 ms hold, snaps to the left or right
 * edge on release, and stops the service when the button is dropped on the target. Link and app
 * extras from onStartCommand drive the foreground check and the reopen dialog shown when it fails.
 * After a save the host's profile page opens and the service stops.
 */
package com.screenshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import common.R;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import moo.locker.logging.LockerLogger;
import moo.locker.util.ScreenUtils;

public class ScreenshotService extends Service implements View.OnTouchListener, ScreenshotActivity.OnScreenshotSavedListener {

    /**
     * WindowManager x/y of the button at press; moves add the finger delta to these.
     */
    private int initialX, initialY;
    /**
     * Raw finger position at press, used for the drag delta and the tap test.
     */
    private int downRawX, downRawY;

    /**
     * Extras from the start intent: gigLink and gigFilterLink are forwarded to the host page after
     * a save; topMostApp holds one or more comma-separated package ids expected in front;
     * openedApp is either a web URL or a package id used by the reopen dialog.
     */
    private String gigLink;
    private String gigFilterLink;
    private String topMostApp;
    private String openedApp;
    private String fileName;
    private WindowManager windowManager;
    private View floatingButton;
    private WindowManager.LayoutParams floatingParams;
    private View removeView;
    private WindowManager.LayoutParams removeParams;
    private Point screenSize = new Point();

    private ImageView removeIcon;
    private boolean onLeftSide = true;
    private boolean started;
    /**
     * Set in onDestroy before the views are removed, so animator callbacks still running skip
     * updates to detached views.
     */
    private boolean destroyed;

    /**
     * Press and release times, used for the under-600 ms tap rule.
     */
    long touchDownTime = 0;
    long touchUpTime = 0;
    boolean longPressed = false;
    /**
     * True while a long-pressed drag is over the remove target; release then removes the button
     * instead of snapping it.
     */
    boolean overRemoveArea = false;

    /**
     * Remove icon layout size captured at each press, used to restore it after enlarging and to
     * size the drop area.
     */
    int iconWidth = 0;
    int iconHeight = 0;

    Handler longPressHandler = new Handler();
    /**
     * Posted 500 ms after each press and cancelled on release, so holding that long reveals the
     * remove target and turns on drop detection in moves.
     */
    Runnable longPressRunnable = new Runnable() {
        public void run() {
            longPressed = true;
            removeView.setVisibility(View.VISIBLE);
            animateRemoveViewUp();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; bind attempts get no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each extra is overwritten only when present, so a later start without it keeps the
        // earlier value.
        if (intent != null) {
            if (intent.hasExtra("file_name")) fileName = intent.getStringExtra("file_name");
            if (intent.hasExtra("gig_link")) gigLink = intent.getStringExtra("gig_link");
            if (intent.hasExtra("gig_filter_link"))
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            if (intent.hasExtra("top_most_app"))
                topMostApp = intent.getStringExtra("top_most_app");
            if (intent.hasExtra("opened_app"))
                openedApp = intent.getStringExtra("opened_app");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Full display size in pixels, used for edge snapping, clamping and placing the remove
        // target.
        windowManager.getDefaultDisplay().getSize(screenSize);

        floatingButton = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);
        // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets key input and touches outside the 52
        // dp button reach the app below.
        floatingParams = new WindowManager.LayoutParams(
                ScreenUtils.dpToPx(52),
                ScreenUtils.dpToPx(52),
                ScreenUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        floatingParams.gravity = Gravity.START | Gravity.TOP;
        // With START|TOP gravity, x/y count from the top-left, so the button starts 62 dp in from
        // the right edge and 82 dp up from the bottom.
        floatingParams.x = screenSize.x - ScreenUtils.dpToPx(32) - ScreenUtils.dpToPx(30);
        floatingParams.y = screenSize.y - ScreenUtils.dpToPx(32) - ScreenUtils.dpToPx(50);

        windowManager.addView(floatingButton, floatingParams);
        floatingButton.setOnTouchListener(this);

        removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
        // FLAG_LAYOUT_NO_LIMITS lets the remove target sit below the screen bottom, where its show
        // and hide animations start and end.
        removeParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        removeParams.gravity = Gravity.START | Gravity.TOP;

        // Hidden until the first long press; after that it stays visible and is only moved
        // off-screen.
        removeView.setVisibility(View.GONE);
        removeIcon = removeView.findViewById(R.id.btn_remove_floating_view);
        windowManager.addView(removeView, removeParams);
        // Guards onDestroy so views are removed only if they were added.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (started) {
            destroyed = true;
            windowManager.removeView(floatingButton);
            windowManager.removeView(removeView);
            started = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingButton.getLayoutParams(); // mengambil parameter dari layout
        // Raw screen coordinates truncated to whole pixels.
        int totalX = (int) event.getRawX();
        int totalY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //saat menekan ke bawah
                touchDownTime = System.currentTimeMillis();
                // Hold timer; a release within 500 ms cancels it before it fires.
                longPressHandler.postDelayed(longPressRunnable, 500);

                // Read on every press, before any enlargement in this gesture, so the reset on
                // release restores this size.
                ViewGroup.LayoutParams lp = removeIcon.getLayoutParams();
                iconWidth = lp.width;
                iconHeight = lp.height;

                downRawX = totalX;
                downRawY = totalY;

                initialX = params.x; //X awal icon
                initialY = params.y; // Y awal icon
                break;
            case MotionEvent.ACTION_UP:
                longPressed = false;

                // reset remove icon's size
                removeIcon.getLayoutParams().height = iconHeight;
                removeIcon.getLayoutParams().width = iconWidth;

                longPressHandler.removeCallbacks(longPressRunnable);
                // Dropping on the target hides the button, slides the target away and stops the
                // service when that slide ends; no tap check or snap follows.
                if (overRemoveArea) {
                    hideRemoveView(true);
                    overRemoveArea = false;
                    break;
                }

                int xIconDiff = totalX - downRawX;
                int yIconDiff = totalY - downRawY;
                // A tap needs under 10 px of travel on both axes and under 600 ms; e.g. 4 px of
                // travel released 350 ms after the press takes a screenshot, while the same travel
                // held 700 ms does not. Either way the button then snaps to an edge.
                if (Math.abs(xIconDiff) < 10 && Math.abs(yIconDiff) < 10) {
                    // a short tap without moving takes the screenshot
                    touchUpTime = System.currentTimeMillis();
                    if ((touchUpTime - touchDownTime) < 600) {
                        takeScreenshot();
                    }
                }

                // y is clamped between the top and the remove margin above the bottom; e.g. a 1920
                // px screen, a 144 px button and a 69 px margin allow y up to 1707.
                int newY = initialY + yIconDiff;
                int removeMarginPx = getRemoveMarginPx();

                if (newY < 0) {
                    newY = 0;
                } else if (newY + (floatingButton.getHeight() + removeMarginPx) > screenSize.y) {
                    newY = screenSize.y - (floatingButton.getHeight() + removeMarginPx);
                }
                params.y = newY;
                overRemoveArea = false;
                // The side is chosen from the finger position, not the button position.
                snapToEdge(totalX);
                // Passing false only slides the target off-screen; the service keeps running.
                hideRemoveView(false);

                break;
            case MotionEvent.ACTION_MOVE:
                int xDiff = totalX - downRawX;
                int yDiff = totalY - downRawY;
                int xTotal = initialX + xDiff;
                int yTotal = initialY + yDiff;

                if (longPressed) {
                    // The drop area spans 3 icon widths either side of the screen centre and the
                    // bottom 3 icon heights; e.g. 1080x1920 with a 100 px icon gives x 240 to 840
                    // and y from 1620 down.
                    int xRemoveView = screenSize.x / 2 - (int) (iconWidth * 3.0);
                    int xRemoveView2 = screenSize.x / 2 + (int) (iconWidth * 3.0);
                    int yRemoveView = screenSize.y - (int) (iconHeight * 3.0);
                    if (totalX >= xRemoveView && totalX <= xRemoveView2 && totalY >= yRemoveView) {
                        overRemoveArea = true;
                        // enlarge removeView & act like a magnet
                        ViewGroup.LayoutParams rlp = removeIcon.getLayoutParams();
                        int xParam = (int) ((screenSize.x - iconHeight * 1.5) / 2);
                        int yParam = (int) (screenSize.y - ((iconWidth * 1.5) + getRemoveMarginPx() + ScreenUtils.dpToPx(50) / 2));
                        // Enlarging and moving the target happens only on the first move into the
                        // area, since afterwards the icon height no longer equals the saved
                        // height.
                        if (rlp.height == iconHeight) {
                            rlp.height = (int) (iconHeight * 1.5);
                            rlp.width = (int) (iconWidth * 1.5);

                            removeParams.x = xParam;
                            removeParams.y = yParam;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }

                        // Centre the floatingButton
                        int adjustXFloatingButton = xParam +
                                Math.abs(removeView.getWidth() - floatingButton.getWidth()) / 2;
                        int adjustYFloatingButton = yParam +
                                Math.abs(removeView.getHeight() - floatingButton.getHeight()) / 2;
                        params.x = adjustXFloatingButton;
                        params.y = adjustYFloatingButton;
                        windowManager.updateViewLayout(floatingButton, params);
                        // Leaving here skips the follow-the-finger update, so the button stays
                        // held over the target.
                        break;
                    } else {
                        // Outside the area the icon returns to its saved size and the target is
                        // re-centred on every such move.
                        overRemoveArea = false;
                        ViewGroup.LayoutParams rlp = removeIcon.getLayoutParams();
                        rlp.height = iconHeight;
                        rlp.width = iconWidth;

                        // Return it to the centre;
                        int xParam = (screenSize.x - removeView.getWidth()) / 2;
                        int yParam = (int) (screenSize.y - ((iconWidth * 1.5) + getRemoveMarginPx() + ScreenUtils.dpToPx(50) / 2));
                        removeParams.x = xParam;
                        removeParams.y = yParam;
                        windowManager.updateViewLayout(removeView, removeParams);
                    }
                }

                // Move the floating button along with the finger
                params.x = xTotal;
                params.y = yTotal;
                windowManager.updateViewLayout(floatingButton, params);
                break;
        }
        // Returns false on every action, so the event also reaches the button's own touch
        // handling.
        return false;
    }

    private void animateToLeftEdge(final int startX) {
        // Animates from the finger x to 0 over 300 ms, not from the button's current x.
        ValueAnimator animator = ValueAnimator.ofFloat(startX, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // prevent IllegalArgumentException:view not attached to window manager
                if (!destroyed) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
                    params.x = Math.round((Float) animation.getAnimatedValue());
                    windowManager.updateViewLayout(floatingButton, params);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void animateToRightEdge(final int startX) {
        // Mirror of the left animation, ending at the screen width in pixels.
        ValueAnimator animator = ValueAnimator.ofFloat(startX, screenSize.x);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // prevent IllegalArgumentException:view not attached to window manager
                if (!destroyed) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
                    params.x = Math.round((Float) animation.getAnimatedValue());
                    windowManager.updateViewLayout(floatingButton, params);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void snapToEdge(final int totalX) {
        // Exactly the centre counts as left; e.g. on a 1080 px screen a release at x 540 goes left
        // and at 541 goes right.
        if (totalX <= screenSize.x / 2) {
            onLeftSide = true;
            animateToLeftEdge(totalX);
        } else {
            onLeftSide = false;
            animateToRightEdge(totalX);
        }
    }

    private void animateRemoveViewUp() {
        if (!destroyed) {
            // Centre the remove View to the bottom
            int finalX = (screenSize.x - removeView.getWidth())/ 2;
            // The resting y leaves room for 1.5 icon widths, the remove margin and half of 50 dp;
            // e.g. a 100 px icon, a 50 px margin and 50 dp as 100 px give 1920 - (150 + 50 + 50) =
            // 1670. The same formula appears in onTouch.
            int finalY = (int) (screenSize.y - ((iconWidth * 1.5) + getRemoveMarginPx() + ScreenUtils.dpToPx(50) / 2));
            // Update the X and Y of the remove View
            WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams)removeView.getLayoutParams();
            removeParams.x = finalX;
            // Parks the target just below the bottom edge first, so the animation slides it up
            // into view.
            removeParams.y = screenSize.y + removeView.getHeight();
            windowManager.updateViewLayout(removeView, removeParams);
            // Perform the animation from the given start y to the final y
            ValueAnimator animator = ValueAnimator.ofFloat(removeParams.y, finalY);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!destroyed) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
                        params.y =  Math.round((Float) animation.getAnimatedValue());
                        windowManager.updateViewLayout(removeView, params);
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    private void hideRemoveView(final boolean hide) {
        if (!destroyed) {
            if (hide) {
                floatingButton.setVisibility(View.GONE);
            }

            // Get the layout params and update them
            WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams)removeView.getLayoutParams();
            // Pushes the current params before animating; the slide starts from the target's
            // current y.
            windowManager.updateViewLayout(removeView, removeParams);
            // Perform the animation from the given start y to the final y
            ValueAnimator animator = ValueAnimator.ofFloat(
                    removeParams.y, screenSize.y + removeView.getHeight());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!destroyed) {
                        WindowManager.LayoutParams params =
                                (WindowManager.LayoutParams) removeView.getLayoutParams();
                        // Set the new Y value
                        params.y = Math.round((Float) animation.getAnimatedValue());
                        // Update the UI
                        windowManager.updateViewLayout(removeView, params);
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a drop on the target stops the service, once the 500 ms slide ends;
                    // onDestroy then removes both views.
                    if (hide) {
                        stopService(new Intent(getApplicationContext(),
                                ScreenshotService.class));
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.setDuration(500);
            animator.start();
        }
    }

    private void takeScreenshot() {
        // Without usage access the user is sent to the usage access settings screen instead.
        if (hasUsageStatsAccess(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Looks back 1,000,000 ms, about 16.7 minutes, in daily buckets.
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
                if (appList != null && appList.size() > 0) {
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : appList) {
                        // The system package android is skipped. Entries are keyed by last-used
                        // time, so the last key is the most recently used app, and entries with
                        // equal times keep only the last one put.
                        if (!usageStats.getPackageName().equals("android")) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                    }
                    // If no stats came back, or every entry was the system package, the tap does
                    // nothing.
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        String topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                        String launchPackage = null;
                        // launchPackage stays null when topMostApp is not installed, and the
                        // dialog then falls back to the market page.
                        if (getApplicationContext() != null && ScreenUtils.isAppInstalled(getApplicationContext(), topMostApp)) {
                            launchPackage = topMostApp;
                        }

                        // It passes in two ways. In the first, openedApp is a web URL and the
                        // front app either handles it or is listed in topMostApp. In the second,
                        // the whole topMostApp string equals the front package, with no comma
                        // split.
                        boolean isOpenedAppInBackground = (URLUtil.isNetworkUrl(openedApp)
                                && isTargetApp(getApplicationContext(), openedApp, topPackageName));

                        boolean isTargetAppInBackground = (topMostApp != null
                                && topPackageName != null
                                && topMostApp.equals(topPackageName));
                        if (isOpenedAppInBackground || isTargetAppInBackground) {
                            Intent screenshotIntent = new Intent(this, ScreenshotActivity.class);
                            screenshotIntent.putExtra("file_name", fileName);
                            screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Registered before starting, so the static listener is in place by
                            // the time the activity saves.
                            ScreenshotActivity.setOnSavedListener(this);
                            startActivity(screenshotIntent);
                        } else {
                            // Built from the application context, so the window type is switched
                            // to the overlay type before show.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                            builder.setMessage(R.string.screenshot_error);
                            final String finalLaunchPackage = launchPackage;
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (URLUtil.isNetworkUrl(openedApp)) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(openedApp));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } else {
                                        Intent launchIntent = null;
                                        // The store package is never launched directly; it and a
                                        // missing launch intent both fall through to the market
                                        // details page for openedApp.
                                        if (finalLaunchPackage != null && !finalLaunchPackage.equals("com.android.vending")) {
                                            launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(finalLaunchPackage);
                                        }
                                        if (launchIntent != null) {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ScreenshotService.this.startActivity(launchIntent);
                                        } else {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse("market://details?id=" + openedApp));
                                            startActivity(i);
                                        }
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(ScreenUtils.getOverlayWindowType());
                            alert.show();
                        }
                    }
                }
            }
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public static boolean hasUsageStatsAccess(Context context) {
        int mode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // UsageStatsManager available in above Lollipop
            return false;
        }
        AppOpsManager appOps =
                (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        mode = appOps.checkOpNoThrow(
                "android:get_usage_stats", android.os.Process.myUid(),
                context.getPackageName());
        // The mode must be exactly MODE_ALLOWED; default or ignored modes count as no access.
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Even with the op allowed, an empty window of usage data reports no access, which sends a
        // tap to the settings screen.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        return stats != null && !stats.isEmpty();
    }

    private int getRemoveMarginPx() {
        Resources r = getApplicationContext().getResources();
        // 25 dp rounded up; e.g. density 2.75 gives 68.75, so 69 px.
        return (int) Math.ceil(25 * r.getDisplayMetrics().density);
    }

    @Override
    public void onScreenshotSaved(String savedPath) {
        LockerLogger.log("screenshot:onSuccess");

        Intent updateIntent = new Intent();
        // Opens a fixed profile activity in the host package on its gigs page with both links,
        // replacing its task, then stops this service.
        updateIntent.setClassName(ScreenUtils.getHostPackageName(this.getApplicationContext()), "appzilo.activity.ProfileActivity");
        updateIntent.putExtra("page", "gigs");
        updateIntent.putExtra("filter_link", gigFilterLink);
        updateIntent.putExtra("other_url", gigLink);
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);


        startActivity(updateIntent);

        stopService(new Intent(this, ScreenshotService.class));
    }

    public boolean isTargetApp(Context context, String url, String topMostPackage) {
        // Any exception, such as a null package name, makes the result false.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // A match between any default handler of the URL and the front package passes.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            LockerLogger.log("topMostPackage:" + topMostPackage);
            for (ResolveInfo resolveInfo : list) {
                if (topMostPackage.equals(resolveInfo.activityInfo.packageName)) {
                    LockerLogger.log("nbrowser:" + resolveInfo.activityInfo.packageName);
                    return true;
                }
            }
            // case user open url in 3rd party app
            if (topMostApp != null) {
                // Trimming rewrites the field. Split entries are compared exactly, so a space
                // after a comma stays part of that id.
                topMostApp = topMostApp.trim();
                String[] ids = topMostApp.split(",");
                for (String packageId : ids) {
                    LockerLogger.log("packageId:" + packageId);
                    // check packageId it self
                    if (packageId.equals(topMostPackage)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
