/*
 * Robolectric tests of the accessibility pieces. STLAccessibilityService must perform the global
 * action named in its start intent. RequestAccessibilityActivity must show the texts and image
 * passed as extras and send the user to the system accessibility settings.
 */
package jp.melremex.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import jp.melremex.library.util.RequestAccessibilityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.Arrays;

import static jp.melremex.launcher.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Test
    public void theServicePerformsTheGlobalActionItIsGiven() {
        STLAccessibilityService service = Robolectric.buildService(STLAccessibilityService.class,
                new Intent().putExtra("globalaction", AccessibilityService.GLOBAL_ACTION_BACK)).create().startCommand(0, 1).get();
        ShadowAccessibilityService shadow = shadowOf(service);
        // The shadow records every global action performed; the list must hold exactly the one
        // requested.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadow.getGlobalActionsPerformed());
    }

    @Test
    public void theRequestScreenShowsItsTextsAndOpensTheSettings() {
        // The extras carry resource ids, not text, so the activity must resolve them itself.
        Intent intent = new Intent(app(), RequestAccessibilityActivity.class)
                .putExtra("INTENT_EXTRA_TEXT1", R.string.accessibility_description1)
                .putExtra("INTENT_EXTRA_TEXT2", R.string.accessibility_description2)
                .putExtra("INTENT_EXTRA_TEXT3", R.string.accessibility_description3)
                .putExtra("INTENT_EXTRA_IMAGE", R.drawable.accessibility);
        RequestAccessibilityActivity activity = Robolectric.buildActivity(RequestAccessibilityActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.accessibility_description2),
                ((TextView) activity.findViewById(IdRes.textView2)).getText().toString());
        assertEquals(app().getString(R.string.accessibility_description3),
                ((TextView) activity.findViewById(IdRes.textView3)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(IdRes.imageView)).getDrawable());

        // Called directly with a null view, so the handler must not depend on its argument.
        activity.onClickOKButton(null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Besides opening the settings, OK closes the request screen.
        assertTrue(activity.isFinishing());
    }
}
