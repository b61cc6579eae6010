package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenshotServiceTest {

    @Test
    public void startAddsButtonNearBottomRightAndHiddenRemoveView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenshotService.class)
                .putExtra("file_name", "a1").putExtra("gig_link", "https://g/1")
                .putExtra("gig_filter_link", "https://g/f").putExtra("top_most_app", "com.top")
                .putExtra("opened_app", "https://o/1");
        Robolectric.buildService(ScreenshotService.class, intent).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        assertEquals(2, views.size());
        WindowManager.LayoutParams button = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(894, button.x);
        assertEquals(1674, button.y);
        assertEquals(View.GONE, views.get(1).getVisibility());
    }
}
