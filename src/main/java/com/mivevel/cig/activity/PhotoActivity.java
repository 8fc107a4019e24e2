/*
 * Guides the user through one photo per prompt. onCreate clears old files and the bitmap cache,
 * sizes the bars around the capture frame and builds the prompt list from the saved card types.
 * The shutter shows progress, hides the controls and calls takePicture. onPictureTaken saves the
 * bytes as "photo_N", and once saving finishes, nextPhoto shows the next prompt or, after the last
 * one, opens CheckActivity. The camera starts in onResume only when permission is granted and
 * stops in onPause.
 */
package com.mivevel.cig.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.cig.cache.BitmapCacher;
import com.mivevel.cig.utils.FileManager;
import com.mivevel.cig.utils.PictureSaver;
import com.mivevel.cig.view.TintImageView;
import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.Dialogs;
import com.mivevel.framework.utils.GeneralUtils;
import com.mivevel.framework.utils.NavigationUtils;
import com.mivevel.framework.utils.Preferences;
import com.google.android.cameraview.CameraView;

import java.util.ArrayList;

/**
 * Shoot pictures here, next is located activity to check them.
 */
public class PhotoActivity extends BaseActivity {

    private CameraView cvCamera = null;
    private TextView tvDesc = null;
    private TintImageView ivFlash = null;
    private TintImageView ivCameraChange = null;
    private FloatingActionButton ivTakePicture = null;
	private RelativeLayout rlUpper = null;
	private RelativeLayout rlDown = null;

    private ArrayList<String> photoTexts;

	/**
	 * Index into photoTexts and the N in each saved file name. This gives files photo_0, photo_1
	 * and so on, which CheckActivity sorts by their digits.
	 */
	private int currentPhoto = 0;
	/**
	 * Starts at 0, the FLASH_AUTO entry, but the camera is only given a flash mode on the first
	 * tap.
	 */
	private int mCurrentFlash;		// index into Globals.FLASH_OPTIONS

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		mLayoutResId = R.layout.activity_photo;

		// requestWindowFeature has to run before any content view is set, so it comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

		// remove photos left from earlier runs
		FileManager.clear(this);
		BitmapCacher.getInstance().clearCache();

		// upper and lower bars share the screen height left outside the rectangle
		int screenHeight = GeneralUtils.getScreenSize(PhotoActivity.this)[1];
		int rectHeight = Preferences.getInstance(PhotoActivity.this).getInt("rectHeight");
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rlUpper.getLayoutParams();
		// Example: with a screen height of 1920 and a saved rectHeight of 1000, each bar is (1920
		// - 1000) / 2 = 460 pixels.
		layoutParams.height = (screenHeight - rectHeight) / 2;
		rlUpper.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams)rlDown.getLayoutParams();
		layoutParams.height = (screenHeight - rectHeight) / 2;
		rlDown.setLayoutParams(layoutParams);

		if (cvCamera != null) {
			cvCamera.addCallback(mCallback);
		}
        
        ivFlash.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {

				if (cvCamera != null) {
					// The index wraps 0, 1, 2, 0, cycling auto, off, on, and the icon and camera
					// mode are set from the same index.
					mCurrentFlash = (mCurrentFlash + 1) % Globals.FLASH_OPTIONS.length;
					ivFlash.setImageResource(Globals.FLASH_ICONS[mCurrentFlash]);
					cvCamera.setFlash(Globals.FLASH_OPTIONS[mCurrentFlash]);
				}
            }
        });

		// The facing switch is hidden, although its listener is still attached below.
		ivCameraChange.setVisibility(View.INVISIBLE);

        ivCameraChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (cvCamera != null) {
					int facing = cvCamera.getFacing();
					cvCamera.setFacing(facing == CameraView.FACING_FRONT ?
							CameraView.FACING_BACK : CameraView.FACING_FRONT);
				}
            }
        });

        ivTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				if (cvCamera != null) {
					Dialogs.create().setText(getString(R.string.photo_making)).setCancelAble(true).showProgress(PhotoActivity.this);
					// Hiding the shutter blocks a second capture until the save finishes and
					// currentPhoto has moved on.
					ivTakePicture.setVisibility(View.INVISIBLE);
					tvDesc.setVisibility(View.INVISIBLE);

					cvCamera.takePicture();
				}
            }
        });

		// descriptions of what photo must be made are created once per activity
		int cardType = Preferences.getInstance(this).getInt("saved_card_type");
		int cardType2 = Preferences.getInstance(this).getInt("saved_card_type2");
		photoTexts = new ArrayList<>();

		Globals.getPhotoTypeTexts(cardType, this, photoTexts);
		// For the fifth type, getPhotoTypeTexts(4) adds nothing, so the list is photo_other
		// followed by the second type's prompts. Example: a second type of 1 gives 1 + 6 = 7
		// prompts.
		if (cardType == 4 && cardType2 != -1) {
			photoTexts.add(getString(R.string.photo_other));	// then the texts for the second card
			Globals.getPhotoTypeTexts(cardType2, this, photoTexts);
		}

		tvDesc.setText(photoTexts.get(currentPhoto));
    }

	private void nextPhoto() {

		currentPhoto++;

		// Example: with 7 prompts, saving photo_6 raises currentPhoto to 7 and CheckActivity
		// opens.
		if (currentPhoto < photoTexts.size()) {
			ivTakePicture.setVisibility(View.VISIBLE);
			tvDesc.setVisibility(View.VISIBLE);
			tvDesc.setText(photoTexts.get(currentPhoto));
		} else {
			new NavigationUtils.Builder(this)
					.setTargetActivity(CheckActivity.class)
					.setShouldNavigateForward(true)
					.navigate();
		}
	}

	private CameraView.Callback mCallback = new CameraView.Callback() {

		@Override
		public void onCameraOpened(CameraView cameraView) {

		}

		@Override
		public void onCameraClosed(CameraView cameraView) {

		}

		@Override
		public void onPictureTaken(CameraView cameraView, final byte[] data) {

			// The progress dialog closes as soon as the bytes arrive, before saving; the controls
			// stay hidden until nextPhoto runs.
			Dialogs.hideProgress();

			// The name uses currentPhoto at capture time, which is only incremented once this save
			// reports completion.
			new PictureSaver(PhotoActivity.this, data, "photo_"+currentPhoto, new PictureSaver.PictureSaveListener() {
				@Override
				public void onPictureSaved() {
					nextPhoto();
				}
			}).execute();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Without granted camera permission the camera is left stopped.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			cvCamera.start();
		}
	}

	@Override
	public void onPause() {
		// The camera is stopped before the base class handles the pause.
		cvCamera.stop();
		super.onPause();
	}

	@Override public void onBackPressed() {
		// After the default back handling, the activity also navigates forward to DataActivity.
		super.onBackPressed();
		new NavigationUtils.Builder(this)
				.setTargetActivity(DataActivity.class)
				.setShouldNavigateForward(true)
				.navigate();
	}
}
