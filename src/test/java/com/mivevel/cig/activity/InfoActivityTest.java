/*
 * Drives the info screen under Robolectric. It checks the toolbar title, then checks that tapping
 * continue starts the photo screen and finishes this one, and that pressing back on a new instance
 * starts the data form.
 */
package com.mivevel.cig.activity;

import com.mivevel.cig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void continuesToThePhotosAndBackToTheForm() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(info.getString(R.string.info_title), info.getSupportActionBar().getTitle());
        info.findViewById(R.id.bContinue).performClick();
        assertEquals(PhotoActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());

        // A new instance is built here because the first one was already asserted to be finishing
        // after the continue tap.
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.onBackPressed();
        assertEquals(DataActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
