package com.mivevel.cig.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {

    private final Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void savedForm() {
        preferences.setString("saved_mediator_number", "123456789");
        preferences.setString("saved_offer", "1234567890");
        preferences.setString("saved_name", "Ana Pop");
        preferences.setString("saved_user_type", Globals.USER_TYPES[1]);
        preferences.setInt("saved_card_type", 4);
        preferences.setInt("saved_card_type2", 2);
    }

    /** photo_N.jpg, N pixels wider than the one before, as many as the fifth card type asks for. */
    private void photos(int count) {
        for (int n = 0; n < count; n++) {
            FileManager.storeImageToTemp(RuntimeEnvironment.getApplication(),
                    Bitmap.createBitmap(20 + n, 14, Bitmap.Config.ARGB_8888), "photo_" + n + ".jpg");
        }
    }

    @Test
    public void showsEveryPhotoInItsPlace() {
        photos(15);
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        LinearLayout pictures = check.findViewById(R.id.llPictures);
        assertEquals(8, pictures.getChildCount());
        for (int n = 0; n < 15; n++) {
            ImageView image = pictures.getChildAt(n / 2).findViewById(n % 2 == 0 ? R.id.img1 : R.id.img2);
            assertEquals(20 + n, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }
}
