/*
 * Shows a summary of the saved form (name with user type, offer number and mediator code) and the
 * captured photos, then uploads them. The text comes from the Preferences keys that DataActivity
 * writes, and the photos come from the temporary folder that PhotoActivity fills. Send checks
 * connectivity, shows a progress dialog and runs PictureUploader. Its onUpload callback hides the
 * progress and shows either the getCDV code or a failure message. Confirming the success dialog
 * clears the saved fields and returns to DataActivity.
 */
package com.mivevel.cig.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.cig.utils.FileManager;
import com.mivevel.cig.utils.PictureUploader;
import com.mivevel.cig.view.LoadableImageView;
import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.Dialogs;
import com.mivevel.framework.utils.NavigationUtils;
import com.mivevel.framework.utils.Preferences;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * After the app gives captured pictures, its time to check them by user.
 * The entered data and the pictures are then sent.
 */
public class CheckActivity extends BaseActivity {

    private TextView tvNameType = null;
    private TextView tvOfferNumber = null;
	private TextView tvMediatorCode = null;
    private LinearLayout llPictures = null;
    private Button bEdit = null;
    private Button bSend = null;

    private File[] photoFiles;		// the files of the captured photos

	private String uniqueIdentifier;		// CDV, shown to the user after a successful upload


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mLayoutResId = R.layout.activity_check;

        super.onCreate(savedInstanceState);

		toolbar.setNavigationIcon(null);
		setToolbarTitle(getString(R.string.check_title));

		// name and user type
		String fullName = Preferences.getInstance(this).getString("saved_name");
		String userType = Preferences.getInstance(this).getString("saved_user_type");
		// If no user type was saved, the name line is left empty even when a name exists. Any
		// value other than USER_TYPES[0] is shown as the second type.
		if (userType != null) {
			if (userType.equals(Globals.USER_TYPES[0]))
				tvNameType.append(fullName + " (" + getString(R.string.data_user_type1) + ")");
			else
				tvNameType.append(fullName + " (" + getString(R.string.data_user_type2) + ")");
		}

        // offer number
		String offer = Preferences.getInstance(this).getString("saved_offer", "");
		// getCDV reads 9 characters, so this screen depends on DataActivity having saved an offer
		// of at least 10 characters before the user gets here.
		uniqueIdentifier = Globals.getCDV(offer);
        tvOfferNumber.append(offer);

        // mediator code
        tvMediatorCode.append(Preferences.getInstance(this).getString("saved_mediator_number", ""));

		// captured pictures
		File pictureFolder = FileManager.getTempDirectoryFile(this);

		if (pictureFolder != null) {
			photoFiles = pictureFolder.listFiles();

			// photo_N.jpg in the order of N, which listFiles does not keep
			if (photoFiles != null) Arrays.sort(photoFiles, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Each name is reduced to its digits, so "photo_10.jpg" is compared as 10 and
					// sorts after "photo_9.jpg", unlike a plain text sort. Every file in the
					// folder is therefore expected to have digits in its name.
					return Integer.compare(Integer.parseInt(a.getName().replaceAll("\\D", "")), Integer.parseInt(b.getName().replaceAll("\\D", "")));
				}
			});

			if (photoFiles != null && photoFiles.length > 0) {

				// because we have 2 photos per row
				for (int i = 0; i < photoFiles.length; i+=2) {

					LinearLayout line = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_picture_line, null);

					LoadableImageView ib1 = (LoadableImageView)line.findViewById(R.id.img1);
					LoadableImageView ib2 = (LoadableImageView)line.findViewById(R.id.img2);

					if (i < photoFiles.length)
						ib1.addToFileCache(photoFiles[i], "photo_"+i);
					if (i+1 < photoFiles.length)
						ib2.addToFileCache(photoFiles[i + 1], "photo_" + (i + 1));

					llPictures.addView(line);
				}
			}
		}

		bEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToData();
			}
		});

		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a network the same failure message is shown as for a failed upload, and
				// no request is made.
				if (hasNetwork(CheckActivity.this)) {

					Dialogs.create().setText(getString(R.string.check_upload)).showProgress(CheckActivity.this);

					// The upload reads the values from Preferences again rather than from the
					// displayed text, and sends photoFiles in the sorted order.
					new PictureUploader(CheckActivity.this, Preferences.getInstance(CheckActivity.this).getString("saved_user_type"), Preferences.getInstance(CheckActivity.this).getString("saved_name"), Preferences.getInstance(CheckActivity.this).getString("saved_offer"), Preferences.getInstance(CheckActivity.this).getString("saved_mediator_number"), photoFiles, new PictureUploader.PictureUploaderListener() {

						@Override
						public void onUpload(int responseStatus) {

							Dialogs.hideProgress();

							// Any 2xx status counts as success. Every other status shows
							// check_fail and keeps the saved data, so the user can press send
							// again.
							if (responseStatus >= 200 && responseStatus < 300) {
								// The dialog can't be cancelled, so the OK button is the only way
								// out, and it both clears the data and navigates.
								Dialogs.create().setText(String.format(getString(R.string.check_ok), uniqueIdentifier)).setCancelAble(false).setButtonTextPositive("OK").setButtonListener(new Dialogs.ButtonListener() {
									@Override
									public void onPositive() {

										// saved form data is cleared
										Globals.removeSavings(CheckActivity.this);

										goToData();
									}
									@Override
									public void onNegative() {}
									@Override
									public void onNeutral() {}
								}).showDialog(CheckActivity.this);

							} else {
								Dialogs.create().setText(getString(R.string.check_fail)).showDialog(CheckActivity.this);
							}
						}
					}).execute();
				} else {
					Dialogs.create().setText(getString(R.string.check_fail)).showDialog(CheckActivity.this);
				}
			}
		});
    }

	private boolean hasNetwork(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectivityManager != null)
			networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	private void goToData() {
		new NavigationUtils.Builder(this)
				.setTargetActivity(DataActivity.class)
				.setShouldNavigateForward(true)
				.navigate();
	}

	@Override public void onBackPressed() {
		// After the default back handling, the activity also navigates forward to DataActivity.
		super.onBackPressed();
		goToData();
	}
}
