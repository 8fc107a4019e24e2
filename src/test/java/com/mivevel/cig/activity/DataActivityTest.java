/*
 * Tests the form screen under Robolectric by typing into its fields, picking list items through
 * the dialogs its pickers open, and pressing start. A refused form must show the matching error
 * and stay open with nothing saved. A valid form is saved to preferences and opens InfoActivity,
 * and a new form screen fills itself back from those preferences.
 */
package com.mivevel.cig.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevel.cig.R;
import com.mivevel.framework.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets a freshly set up form.
     */
    private DataActivity form = Robolectric.buildActivity(DataActivity.class).setup().get();

    private void fill(String mediator, String offer, String name) {
        ((EditText) form.findViewById(R.id.etMediatorCode)).setText(mediator);
        ((EditText) form.findViewById(R.id.etOfferNumber)).setText(offer);
        ((EditText) form.findViewById(R.id.etName)).setText(name);
    }

    private void pick(int viewId, int item) {
        form.findViewById(viewId).performClick();
        // Clicking the field opens a list dialog, and the item is chosen in it by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void assertRefused(int messageId) {
        form.findViewById(R.id.ivStart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(messageId), shadowOf(dialog).getMessage().toString());
        // A refusal starts no screen, keeps this one open and saves no offer.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
        assertNull(Preferences.getInstance(form).getString("saved_offer"));
    }

    @Test
    public void refusesAnIncompleteOrWrongForm() {
        // The name is empty while every other field is valid.
        fill("123456789", "1234567890", "");
        pick(R.id.etUserType, 0);
        pick(R.id.etCardType, 1);
        assertRefused(R.string.error_fill_all_fields);

        fill("123456789", "1234567890", "Ana Pop");
        pick(R.id.etCardType, 4);   // the fifth type needs a second card
        assertRefused(R.string.error_fill_all_fields);

        pick(R.id.etCardType, 1);
        // A nine-digit offer; the valid form uses ten digits.
        fill("123456789", "123456789", "Ana Pop");
        assertRefused(R.string.error_offer_length);

        // Eleven digits and eight digits are both refused; the valid form's mediator number has
        // nine.
        fill("13456789012", "1234567890", "Ana Pop");
        assertRefused(R.string.error_mediator);
        fill("12345678", "1234567890", "Ana Pop");
        assertRefused(R.string.error_mediator);
    }

    @Test
    public void savesAValidFormAndOpensInfoThenBringsItBack() {
        fill("123456789", "1234567890", "Ana Pop");
        pick(R.id.etUserType, 1);
        pick(R.id.etCardType, 4);
        TextView second = form.findViewById(R.id.etCardType2);
        // The second card field shows once the fifth type is picked.
        assertEquals(View.VISIBLE, second.getVisibility());
        pick(R.id.etCardType2, 2);
        form.findViewById(R.id.ivStart).performClick();

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        // Forward navigation finishes the form after starting InfoActivity.
        assertTrue(form.isFinishing());
        Preferences preferences = Preferences.getInstance(form);
        assertEquals("123456789", preferences.getString("saved_mediator_number"));
        assertEquals("1234567890", preferences.getString("saved_offer"));
        assertEquals("Ana Pop", preferences.getString("saved_name"));
        // User type item 1 is saved as its text, and the card types as their indexes.
        assertEquals("Payer", preferences.getString("saved_user_type"));
        assertEquals(4, preferences.getInt("saved_card_type"));
        assertEquals(2, preferences.getInt("saved_card_type2"));

        // A new form screen reads the saved values back into its fields.
        DataActivity again = Robolectric.buildActivity(DataActivity.class).setup().get();
        assertEquals("123456789", ((EditText) again.findViewById(R.id.etMediatorCode)).getText().toString());
        assertEquals("1234567890", ((EditText) again.findViewById(R.id.etOfferNumber)).getText().toString());
        assertEquals("Ana Pop", ((EditText) again.findViewById(R.id.etName)).getText().toString());
        assertEquals(again.getString(R.string.data_user_type2), ((TextView) again.findViewById(R.id.etUserType)).getText().toString());
        // Indexes show through one-based resource names: card type 4 reads data_card_type5, and 2
        // reads data_card_type3.
        assertEquals(again.getString(R.string.data_card_type5), ((TextView) again.findViewById(R.id.etCardType)).getText().toString());
        TextView secondAgain = again.findViewById(R.id.etCardType2);
        assertEquals(View.VISIBLE, secondAgain.getVisibility());
        assertEquals(again.getString(R.string.data_card_type3), secondAgain.getText().toString());
    }
}
