/*
 * Robolectric tests for IntentActionUtils. They register fake activities with the shadow package
 * manager, so that intents with a given action can resolve, and read back the intents the activity
 * started. They cover opening URLs in a custom tab, the Play Store page, PDFs through a file
 * provider, dialing, and mail through a chooser. They also check what each call does when no app
 * can take the intent.
 */
package com.mivevel.framework.utils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StrictMode;

import com.mivevel.cig.R;
import com.mivevel.cig.activity.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentActionUtilsTest {

    private final InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

    /**
     * Registers one activity that resolves intents with this action; the package and class names
     * only need to be present.
     */
    private void installAppFor(String action) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "com.example.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
    }

    /**
     * Removes and returns the oldest intent the activity started, or gives null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensUrlsInACustomTabOrTellsWhenItCannot() {
        final boolean[] failed = {false};
        // With nothing installed, viewURL calls the failure callback instead of starting anything,
        // and openPdf returns false.
        IntentActionUtils.viewURL(activity, "example.com", () -> failed[0] = true);
        assertTrue(failed[0]);
        assertFalse(IntentActionUtils.openPdf(activity, new File("offer.pdf")));

        installAppFor(Intent.ACTION_VIEW);
        IntentActionUtils.viewURL(activity, "example.com");
        Intent tab = started();
        assertEquals(Uri.parse("http://example.com"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        IntentActionUtils.openAndroidPlayStore(activity);
        assertEquals(Uri.parse("market://details?id=com.mivevel.cig"), started().getData());

        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");   // as from API 24 on
        try {
            assertTrue(IntentActionUtils.openPdf(activity, new File("/docs/offer.pdf")));
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
        Intent pdf = started();
        assertEquals("application/pdf", pdf.getType());
        // The absolute path /docs/offer.pdf appears under the provider's root path, with the
        // authority formed from the package name plus .fileprovider.
        assertEquals(Uri.parse("content://com.mivevel.cig.fileprovider/root/docs/offer.pdf"), pdf.getData());
        // The read grant lets the receiving app open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // started from outside an activity, the tab cannot open
        IntentActionUtils.viewURL(activity.getApplicationContext(), "https://example.com");
        // From the application context viewURL shows the error_opening_url toast instead of
        // opening a tab.
        assertEquals(activity.getString(R.string.error_opening_url), ShadowToast.getTextOfLatestToast());

        // only a browser: nothing opens a PDF
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no registered activity matches fails,
        // and openPdf reports false even though the plain ACTION_VIEW registration let it succeed
        // above.
        assertFalse(IntentActionUtils.openPdf(activity, new File("/docs/offer.pdf")));
    }

    @Test
    public void dialsAndComposesMail() {
        IntentActionUtils.dialNumber(activity, "tel:5551234");
        IntentActionUtils.composeMail(activity, "Send with", "office@example.com", "Offer", "Hello");
        // Neither call starts anything while no dialer or mail app is registered.
        assertEquals(null, started());

        installAppFor(Intent.ACTION_DIAL);
        installAppFor(Intent.ACTION_SEND);
        IntentActionUtils.dialNumber(activity, "tel:5551234");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());

        IntentActionUtils.composeMail(activity, "Send with", "office@example.com", "Offer", "Hello");
        // The mail intent is wrapped in a chooser, and the inner intent travels in EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is passed as a one-element string array.
        assertEquals("office@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
