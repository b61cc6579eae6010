/*
 * Holds static helpers: pixel sizes from dp, the overlay window type for the running SDK, whether
 * a package is installed, and the host's package name.
 */
package moo.locker.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

/**
 * Screen sizes, overlay windows and installed packages.
 */
public class ScreenUtils {

    /**
     * Rounds to the nearest whole pixel at the screen's density.
     */
    public static int dpToPx(int dp) {
        // Reads the system resources, so this is the default display's density. At density 3.0, 52
        // dp gives 156 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The window type that draws over other apps: TYPE_APPLICATION_OVERLAY from Oreo on, TYPE_PHONE before.
     */
    @SuppressWarnings("deprecation")
    public static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null name answers false without asking the package manager.
        if (packageName == null) {
            return false;
        }
        // getPackageInfo throws NameNotFoundException when the package is absent; flags 0 ask for
        // no extra details.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The library runs inside the host app, so the host's package is the running application's.
     */
    public static String getHostPackageName(Context context) {
        return context.getPackageName();
    }
}
