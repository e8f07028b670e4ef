/*
 * Inflates the add-address layout into a bare Activity under the plain Application class, so none
 * of the app's startup code runs. It then checks the navigation bar: the title, the right action's
 * text and visibility, the hidden right icon, and that tapping back finishes the activity.
 */
package com.bellalio.dahuoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutInflateTest {

    /** The bar's title and right action come from its XML attributes, read by index. */
    @Test
    public void navigationBarTakesTitleAndActionFromLayout() {
        // A plain Activity shows that the bar's behaviour comes from the layout and its widget
        // alone, not from any screen class of the app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_add_address);

        assertEquals("添加地址", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        TextView action = (TextView) activity.findViewById(R.id.action_right_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("保存", action.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.action_right_icon).getVisibility());

        // Only the back button's own click handling can finish this bare activity, since nothing
        // else in it reacts to the tap.
        activity.findViewById(R.id.action_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
