/*
 * Exercises the photo screen with a filled form and the camera permission already in place. The
 * main test steps through the photo descriptions, taking one picture per description and waiting
 * for each saved JPEG. It then builds the check screen from the intent the photo screen started
 * and reads the form values and picture rows back. Two smaller tests cycle the flash button
 * through its three modes and press back to reach the data form.
 */
package com.mivevel.cig.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;
import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.cig.utils.FileManager;
import com.mivevel.framework.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Runs before each test and fills the keys the form and splash screens would store, so the
     * photo screen starts with a complete form. Card type 1 matches the 1 passed to
     * getPhotoTypeTexts below. CAMERA is granted so that setup() raises no permission request.
     */
    @Before
    public void savedForm() {
        Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setString("saved_mediator_number", "123456789");
        preferences.setString("saved_offer", "1234567890");
        preferences.setString("saved_name", "Ana Pop");
        preferences.setString("saved_user_type", Globals.USER_TYPES[0]);
        preferences.setInt("saved_card_type", 1);
        preferences.setInt("saved_card_type2", -1);
        preferences.setInt("rectHeight", 224);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void takesOnePhotoPerDescriptionThenShowsThemForChecking() throws Exception {
        final PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        final TextView desc = photo.findViewById(R.id.tvDesc);
        ArrayList<String> texts = new ArrayList<>();
        // Fills texts with the descriptions for argument 1, in the order the screen shows them;
        // the loop takes one picture per entry.
        Globals.getPhotoTypeTexts(1, photo, texts);

        for (int i = 0; i < texts.size(); i++) {
            assertEquals(texts.get(i), desc.getText().toString());
            photo.findViewById(R.id.ivTakePicture).performClick();
            // Shot i is expected in the temp directory as photo_i.jpg, counting from 0, so the
            // first picture is photo_0.jpg.
            final File file = new File(FileManager.getTempDirectoryFile(photo), "photo_" + i + ".jpg");
            final String shown = texts.get(i);
            // Waits for two things: the file must exist, and the screen must have moved on. Moving
            // on means either the description changed or, after the last shot, the activity is
            // finishing. Without the second check, the next iteration could compare its text
            // against the old description.
            idleUntil(() -> file.exists() && (photo.isFinishing() || !desc.getText().toString().equals(shown)));
            Bitmap saved = BitmapFactory.decodeFile(file.getPath());
            // Saved pictures are cropped to 0.7 of their width, truncated to int; a width of 1000
            // gives a height of 700.
            assertEquals((int) (saved.getWidth() * 0.7f), saved.getHeight());
        }

        // After the last description the screen starts the check screen. That same intent builds
        // CheckActivity, so the check screen receives whatever extras the photo screen passed.
        Intent next = shadowOf(photo).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), next.getComponent().getClassName());
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, next).setup().get();
        assertEquals("Name: Ana Pop (" + check.getString(R.string.data_user_type1) + ")",
                ((TextView) check.findViewById(R.id.tvNameType)).getText().toString());
        assertEquals("Offer number: 1234567890", ((TextView) check.findViewById(R.id.tvOfferNumber)).getText().toString());
        assertEquals("Mediator code: 123456789", ((TextView) check.findViewById(R.id.tvMediatorCode)).getText().toString());
        LinearLayout pictures = check.findViewById(R.id.llPictures);
        assertEquals(3, pictures.getChildCount());
        // Each of the three rows holds img1 and img2, and every slot must hold a decoded bitmap.
        for (int row = 0; row < 3; row++) {
            for (int id : new int[] {R.id.img1, R.id.img2}) {
                assertNotNull(((BitmapDrawable) ((ImageView) pictures.getChildAt(row).findViewById(id)).getDrawable()).getBitmap());
            }
        }
    }

    @Test
    public void flashCyclesAutoOffOnWithItsIcon() {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        ImageView flash = photo.findViewById(R.id.ivFlash);
        CameraView camera = photo.findViewById(R.id.cvCamera);
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
        int[] modes = {CameraView.FLASH_OFF, CameraView.FLASH_ON, CameraView.FLASH_AUTO};
        // Each tap advances the flash mode from off to on to auto, and the icon must follow.
        // mFlash is read by reflection to compare the camera's own mode with the expected
        // constant.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], (int) ReflectionHelpers.getField(camera, "mFlash"));
        }
    }

    @Test
    public void backReturnsToTheForm() {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        photo.onBackPressed();
        assertEquals(DataActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(photo.isFinishing());
    }
}
