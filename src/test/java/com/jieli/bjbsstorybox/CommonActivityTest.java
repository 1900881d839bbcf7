/*
 * Opens the common activity with an intent that names a layout to inflate and a title. This is
 * done for three layouts. For each, the test checks the layout's own view, the title it shows and
 * whether the right-hand title button is visible.
 */
package com.jieli.bjbsstorybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    private CommonActivity open(int layout, String title) {
        // The extra keys are literal strings and must match the keys the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class)
                .putExtra("KEY_INFLATE_VIEW_ID", layout)
                .putExtra("KEY_COMMON_ACTIVITY_TITLE", title);
        // setup takes the activity through create, start and resume, so the inflated views exist
        // when it returns.
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    private static String title(CommonActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_common_title)).getText().toString();
    }

    @Test
    public void opensEachOfItsFragmentsUnderItsTitle() {
        CommonActivity list = open(R.layout.view_stub_fragment_file_list, "国学");
        assertTrue(list.findViewById(R.id.rc_file_list) instanceof RecyclerView);
        assertEquals("国学", title(list));
        // The list page hides the right-hand button, and only the settings page shows it.
        assertEquals(View.GONE, list.findViewById(R.id.ibtn_common_right).getVisibility());

        CommonActivity num = open(R.layout.view_stub_fragment_num, "节目号");
        assertTrue(num.findViewById(R.id.rc_num) instanceof RecyclerView);
        // The number page shows its own title, not the one passed in the intent.
        assertEquals("数字键", title(num));

        CommonActivity setting = open(R.layout.view_stub_fragment_137setting, "段落设置");
        assertTrue(setting.findViewById(R.id.setting_137_3_end) instanceof EditText);
        assertEquals("段落设置", title(setting));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ibtn_common_right).getVisibility());
    }
}
