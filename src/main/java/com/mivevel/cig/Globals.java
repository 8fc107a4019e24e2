/*
 * Holds the constants shared by the form, camera and check screens, plus three static helpers
 * built on the saved form data. removeSavings deletes the per-submission preference keys after a
 * successful upload. getCDV turns the saved offer number into the four-character code shown to the
 * user. getPhotoTypeTexts appends the photo prompts for one document type to a list the caller
 * owns. FLASH_OPTIONS and FLASH_ICONS are parallel arrays that PhotoActivity walks with a single
 * index.
 */
package com.mivevel.cig;

import android.content.Context;

import com.mivevel.framework.utils.Preferences;
import com.google.android.cameraview.CameraView;

import java.util.ArrayList;

public class Globals {

    public static final String URL = "https://mail-api.example/prod/upload-email";

    public static final float PICTURES_RATE = 0.7f;

    public static final int IMAGE_SIZE_BOUND = 1024;

    /**
     * Index 0 matches the first entry of the user type picker in DataActivity and index 1 the
     * second. These strings, not the translated labels, are what gets saved under
     * "saved_user_type" and compared when the form is reloaded.
     */
    public static final String[] USER_TYPES = {
            "PolicyHolder",
            "Payer"
    };

    /**
     * Keep the order in step with FLASH_ICONS, because position k in both arrays must describe the
     * same flash mode.
     */
    public static final int[] FLASH_OPTIONS = {
            CameraView.FLASH_AUTO,
            CameraView.FLASH_OFF,
            CameraView.FLASH_ON
    };

    public static final int[] FLASH_ICONS = {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
    };

    /**
     * Clears the saved form data, except the mediator number.
     */
    public static void removeSavings(Context context) {
        // Each key is removed on its own, so "saved_mediator_number" stays and DataActivity
        // refills that field on the next form.
        Preferences.getInstance(context).remove("saved_user_type");
        Preferences.getInstance(context).remove("saved_name");
        Preferences.getInstance(context).remove("saved_offer");
        Preferences.getInstance(context).remove("saved_card_type");
        Preferences.getInstance(context).remove("saved_card_type2");
    }

    /**
     * Builds a check code from the offer number: its 2nd, 6th and 9th digits followed by
     * the last digit of their weighted sum (weights 3, 1, 3).
     */
    public static String getCDV(String offer) {

        // The offer must have at least 9 characters, with digits at zero-based positions 1, 5 and
        // 8. A shorter string throws StringIndexOutOfBoundsException and a non-digit throws
        // NumberFormatException. Example: for "0123456789" the digits are 1, 5 and 8, so the sum
        // is 1*3 + 5 + 8*3 = 32 and the result is "1582".
        int weightedSum = Integer.valueOf(offer.substring(1, 2));
        weightedSum *= 3;
        weightedSum += Integer.valueOf(offer.substring(5, 6));
        weightedSum += Integer.valueOf(offer.substring(8, 9)) * 3;

        String res = "";
        res += offer.charAt(1);
        res += offer.charAt(5);
        res += offer.charAt(8);
        // Appending an int to a String adds its decimal text, and % 10 keeps that to a single
        // digit, 0 to 9.
        res += weightedSum % 10;

        return res;
    }

    /**
     * Based on selected type of the doc, adds the descriptions of the photos to make
     * @param photoTypeNumber within it: 0 - new card, 1 - passport, 2 - old card, 3 - driver license.
     * Array list is then fulfilled.
     */
    public static void getPhotoTypeTexts(int photoTypeNumber, Context context, ArrayList<String> photoTexts) {

        // Any other value, such as -1 or 4 for the fifth type, adds nothing. The list is only
        // appended to and never cleared, so a caller can chain two types into one list.
        if (photoTypeNumber == 0) {
            photoTexts.add(context.getString(R.string.photo_new_card1));
            photoTexts.add(context.getString(R.string.photo_new_card2));
            photoTexts.add(context.getString(R.string.photo_address1));
            photoTexts.add(context.getString(R.string.photo_address2));
            photoTexts.add(context.getString(R.string.photo_contract1));
            photoTexts.add(context.getString(R.string.photo_contract2));
            photoTexts.add(context.getString(R.string.photo_contract3));
        } else if (photoTypeNumber == 1) {      // passport
            photoTexts.add(context.getString(R.string.photo_passport));
            photoTexts.add(context.getString(R.string.photo_address1));
            photoTexts.add(context.getString(R.string.photo_address2));
            photoTexts.add(context.getString(R.string.photo_contract1));
            photoTexts.add(context.getString(R.string.photo_contract2));
            photoTexts.add(context.getString(R.string.photo_contract3));
        } else if (photoTypeNumber == 2) {      // old card
            photoTexts.add(context.getString(R.string.photo_old_card1));
            photoTexts.add(context.getString(R.string.photo_old_card2));
            photoTexts.add(context.getString(R.string.photo_old_card3));
            photoTexts.add(context.getString(R.string.photo_old_card4));
            photoTexts.add(context.getString(R.string.photo_contract1));
            photoTexts.add(context.getString(R.string.photo_contract2));
            photoTexts.add(context.getString(R.string.photo_contract3));
        } else if (photoTypeNumber == 3) {      // driver
            photoTexts.add(context.getString(R.string.photo_driver1));
            photoTexts.add(context.getString(R.string.photo_driver2));
            photoTexts.add(context.getString(R.string.photo_address1));
            photoTexts.add(context.getString(R.string.photo_address2));
            photoTexts.add(context.getString(R.string.photo_contract1));
            photoTexts.add(context.getString(R.string.photo_contract2));
            photoTexts.add(context.getString(R.string.photo_contract3));
        }
    }
}
