/*
 * Tests the check screen under Robolectric against a local mail server. Before each test, the form
 * a user would have saved is written to preferences and the upload URL is pointed at the server,
 * which stores each mail it receives as a folder under mails. Each test writes photos into the
 * temp folder and opens CheckActivity. It then checks the photo grid, the uploaded files and
 * message, or the failure dialog and the kept form.
 */
package com.mivevel.cig.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.cig.cache.BitmapCacher;
import com.mivevel.cig.utils.FileManager;
import com.mivevel.cig.utils.HttpClient;
import com.mivevel.framework.utils.Preferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import mailapi.MailApiServer;
import okhttp3.ConnectionPool;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {

    /**
     * Writes through this wrapper reach the app's default preferences, where the screen under test
     * finds the saved form.
     */
    private final Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());

    private HttpServer server;
    private File mails;

    @Before
    public void savedFormAndServer() throws Exception {
        BitmapCacher.getInstance().clearCache();   // as the photo screen does before each run
        mails = Files.createTempDirectory("mails").toFile();
        // Port 0 lets the system choose a free port, which the upload URL then reads back from the
        // server's address.
        server = MailApiServer.start(0, mails);
        preferences.setString("upload_url", "http://localhost:" + server.getAddress().getPort() + "/prod/cig-email");
        preferences.setString("saved_mediator_number", "123456789");
        preferences.setString("saved_offer", "1234567890");
        preferences.setString("saved_name", "Ana Pop");
        preferences.setString("saved_user_type", Globals.USER_TYPES[1]);
        // Card types are stored as indexes: 4 is the fifth type, which needs the second card type
        // as well.
        preferences.setInt("saved_card_type", 4);
        preferences.setInt("saved_card_type2", 2);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** photo_N.jpg, N pixels wider than the one before, as many as the fifth card type asks for. */
    private void photos(int count) {
        for (int n = 0; n < count; n++) {
            // Each photo is 20 + n pixels wide, so its width tells which file it came from:
            // photo_3.jpg is 23 px wide.
            FileManager.storeImageToTemp(RuntimeEnvironment.getApplication(),
                    Bitmap.createBitmap(20 + n, 14, Bitmap.Config.ARGB_8888), "photo_" + n + ".jpg");
        }
    }

    @Test
    public void showsEveryPhotoInItsPlace() {
        photos(15);
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        LinearLayout pictures = check.findViewById(R.id.llPictures);
        // Two photos per row: 15 photos need (15 + 1) / 2 = 8 rows, and the last row holds one
        // photo.
        assertEquals(8, pictures.getChildCount());
        for (int n = 0; n < 15; n++) {
            // Photo n sits in row n / 2, on the left when n is even: photo 5 goes to row 2, in
            // img2.
            ImageView image = pictures.getChildAt(n / 2).findViewById(n % 2 == 0 ? R.id.img1 : R.id.img2);
            assertEquals(20 + n, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }

    /** Sends what the photo screen left and gives the message of the dialog that answers. */
    private String send(CheckActivity check) throws Exception {
        check.findViewById(R.id.bSend).performClick();
        // The progress dialog is the latest one while the upload runs; the wait ends when the
        // answer's dialog replaces it.
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendsFormAndPhotosThenShowsTheCheckCodeAndClearsTheForm() throws Exception {
        photos(8);
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        assertEquals(check.getString(R.string.check_ok, "2699"), send(check));
        ConnectionPool pool = HttpClient.getInstance().connectionPool();
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());   // the answer was closed

        File[] sent = mails.listFiles();
        assertEquals(1, sent.length);
        // The expected captions are the 'other' text first, then those Globals adds for second
        // card type 2, one per photo in order.
        ArrayList<String> types = new ArrayList<>();
        types.add(check.getString(R.string.photo_other));
        Globals.getPhotoTypeTexts(2, check, types);
        StringBuilder message = new StringBuilder("role: Payer\nname: Ana Pop\nofferId: 1234567890\nmediatorCode: 123456789\nimages:\n");
        for (int n = 0; n < 8; n++) {
            message.append("photo_").append(n).append(".jpg: ").append(types.get(n)).append('\n');
            assertEquals(20 + n, BitmapFactory.decodeFile(new File(sent[0], "photo_" + n + ".jpg").getPath()).getWidth());
        }
        // message.txt must match exactly as UTF-8 text, including the trailing newline.
        assertEquals(message.toString(), new String(Files.readAllBytes(new File(sent[0], "message.txt").toPath()), "UTF-8"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the click queued before the preferences and the next
        // screen are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A sent form loses its offer but keeps the mediator number.
        assertNull(preferences.getString("saved_offer"));
        assertEquals("123456789", preferences.getString("saved_mediator_number"));
        assertEquals(DataActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedUploadShowsTheFailureAndKeepsTheForm() throws Exception {
        photos(8);
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();

        preferences.remove("saved_name");   // a body without a name is refused with 400
        assertEquals(check.getString(R.string.check_fail), send(check));

        // With the server stopped the connection fails, a second way to reach the failure dialog.
        server.stop(0);                      // nothing answers
        preferences.setString("saved_name", "Ana Pop");
        assertEquals(check.getString(R.string.check_fail), send(check));
        // Neither failure clears the saved offer, and no mail reached the folder.
        assertEquals("1234567890", preferences.getString("saved_offer"));
        assertEquals(0, mails.listFiles().length);
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        photos(8);
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) check.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityManager reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(check.getString(R.string.check_fail), send(check));
        assertEquals(0, mails.listFiles().length);
    }
}
