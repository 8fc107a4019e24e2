/*
 * Collects a dialog's settings through chained setters on a fresh instance from create, then shows
 * them as an alert, a progress dialog or a toast. showDialog picks list mode or message mode from
 * the list flag. The progress dialog lives in a static field shared by every instance, so
 * showProgress replaces any earlier one and hideProgress can close it from anywhere without an
 * instance.
 */
package com.mivevel.framework.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Message, list and progress dialogs, and toasts, built in a chain. A message dialog always has a
 * button that closes it; one progress dialog is shown at a time.
 */
public class Dialogs {

    /**
     * The progress dialog now held, or null; only showProgress and hideProgress write it.
     */
    private static ProgressDialog sProgress;

    private String mTitle;
    private String mText;
    private boolean mCancelAble = true;
    private boolean mIsListDialog = false;
    private String[] mListContent;
    private DialogInterface.OnClickListener mListItemClickListener;
    private String mButtonTextPositive;
    private ButtonListener mButtonListener;

    public static Dialogs create() {
        return new Dialogs();
    }

    public Dialogs setTitle(String title) {
        mTitle = title;
        return this;
    }

    public Dialogs setText(String text) {
        mText = text;
        return this;
    }

    public Dialogs setCancelAble(boolean cancelAble) {
        mCancelAble = cancelAble;
        return this;
    }

    public Dialogs setIsListDialog() {
        mIsListDialog = true;
        return this;
    }

    public Dialogs setListContent(String[] listContent) {
        mListContent = listContent;
        return this;
    }

    public Dialogs setListItemClickListener(DialogInterface.OnClickListener listItemClickListener) {
        mListItemClickListener = listItemClickListener;
        return this;
    }

    public Dialogs setButtonTextPositive(String buttonTextPositive) {
        mButtonTextPositive = buttonTextPositive;
        return this;
    }

    public Dialogs setButtonListener(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
        return this;
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setCancelable(mCancelAble);

        // In list mode the items and their click listener are used, and the text, button label and
        // button listener are ignored.
        if (mIsListDialog) {
            builder.setItems(mListContent, mListItemClickListener);
        } else {
            // Without a set label the button shows the platform's OK string.
            String positive = mButtonTextPositive != null ? mButtonTextPositive : context.getString(android.R.string.ok);
            builder.setMessage(mText).setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only onPositive is called from this class; the alert closes on the button
                    // whether or not a listener is set.
                    if (mButtonListener != null) mButtonListener.onPositive();
                }
            });
        }
        builder.show();
    }

    public void showProgress(Context context) {
        // Any earlier progress dialog is dismissed first, so at most one is held at a time.
        hideProgress();
        sProgress = new ProgressDialog(context);
        sProgress.setMessage(mText);
        sProgress.setCancelable(mCancelAble);
        sProgress.show();
    }

    public static void hideProgress() {
        if (sProgress == null) return;
        // A failure in dismiss is only printed; the field is cleared either way, so later calls
        // start fresh.
        try {
            sProgress.dismiss();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        sProgress = null;
    }

    public void showToast(Context context) {
        Toast.makeText(context, mText, Toast.LENGTH_LONG).show();
    }

    public interface ButtonListener {
        void onPositive();
        void onNegative();
        void onNeutral();
    }
}
