/*
 * Ties a screen of controls to the image banner prefs in BannerUtil. The seek bars are wired
 * through TextBannerActivity.bindSeekBar with a pref key and the refresh runnable. The spinner and
 * the default button write their prefs directly, and choosing an image goes through
 * ChooseBannerImageActivity. Nothing but views and the undecorated frame is kept here: labels,
 * thumbnail and preview are always read back from BannerUtil, so every change shows through
 * updateLabels, updateImage or updatePreview.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the image banner prefs that BannerUtil.applyImageWatermark reads. The frame passed as "jba"
 * bytes is shown with the image drawn on it, redrawn whenever a control changes a pref.
 */
public class ImageBannerActivity extends AppCompatActivity {
	// Request code of ChooseBannerImageActivity
	public static final int REQUEST_CHOOSE_IMAGE = 1;

	// The frame without the banner
	public Bitmap frameBitmap;
	public ImageView imageView;
	public ImageView thumbnailImageView;
	public TextView sizeText;
	public TextView transparencyText;
	public TextView horzMarginText;
	public TextView vertMarginText;

	// Runs after each change of a control: the labels and the preview follow the prefs
	public final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			updateLabels();
			updatePreview();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_banner);
		setTitle(R.string.edit_image_banner);

		// Up arrow in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		imageView = (ImageView)findViewById(R.id.imageView);
		thumbnailImageView = (ImageView)findViewById(R.id.thumbnailImageView);
		sizeText = (TextView)findViewById(R.id.sizeTextView);
		transparencyText = (TextView)findViewById(R.id.transparencyTextView);
		horzMarginText = (TextView)findViewById(R.id.horzMarginTextView);
		vertMarginText = (TextView)findViewById(R.id.vertMarginTextView);

		// Without the extra, frameBitmap stays null and updatePreview draws nothing, but the
		// controls still edit prefs. Undecodable bytes also leave it null.
		if (getIntent().hasExtra("jba")) {
			byte[] bitmapBytes = getIntent().getByteArrayExtra("jba");
			frameBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		}

		// Image: ChooseBannerImageActivity stores the chosen one as "ib_filename"
		findViewById(R.id.chooseImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code lets onActivityResult recognise the return from this screen.
				startActivityForResult(new Intent(ImageBannerActivity.this, ChooseBannerImageActivity.class), REQUEST_CHOOSE_IMAGE);
			}
		});
		// An empty filename makes BannerUtil use the bundled image again
		findViewById(R.id.defaultImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BannerUtil.putStringPref(ImageBannerActivity.this, "ib_filename", "");
				// updateImage reloads the thumbnail as well as the preview.
				updateImage();
			}
		});

		// Size, in percent of the frame width
		TextBannerActivity.bindSeekBar((SeekBar)findViewById(R.id.sizeSeekBar), BannerUtil.getImageSize(this), "ib_size", refresh);

		// Transparency, 0 (invisible) to 100 (opaque)
		TextBannerActivity.bindSeekBar((SeekBar)findViewById(R.id.transparencySeekBar), BannerUtil.getImageTransparency(this), "ib_transparency", refresh);

		// Position, 0 to 8
		List<String> positionNames = new ArrayList<>();
		// Nine entries, so a spinner position equals the stored pref value from 0 to 8.
		for (int i = 0; i < 9; i++) {
			positionNames.add(BannerUtil.getPositionName(this, i));
		}
		ArrayAdapter<String> positionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, positionNames);
		positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner positionSpinner = (Spinner)findViewById(R.id.positionSpinner);
		positionSpinner.setAdapter(positionAdapter);
		positionSpinner.setSelection(BannerUtil.getImagePosition(this));
		positionSpinner.setOnItemSelectedListener(new TextBannerActivity.SpinnerListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call only reports the initial selection, which changes nothing
				if (position != BannerUtil.getImagePosition(ImageBannerActivity.this)) {
					// A position change alters no label, so only the preview is redrawn, not
					// refresh.
					BannerUtil.putIntPref(ImageBannerActivity.this, "ib_position", position);
					updatePreview();
				}
			}
		});

		// Margins, in percent of the shorter side of the frame
		TextBannerActivity.bindSeekBar((SeekBar)findViewById(R.id.horzMarginSeekBar), BannerUtil.getImageHorzMargin(this), "ib_horzMargin", refresh);
		// The vertical margin uses the same binding as the horizontal one, with its own pref key.
		TextBannerActivity.bindSeekBar((SeekBar)findViewById(R.id.vertMarginSeekBar), BannerUtil.getImageVertMargin(this), "ib_vertMargin", refresh);

		// Draws the labels, thumbnail and first preview from the stored prefs before any control
		// is touched.
		updateLabels();
		updateImage();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ChooseBannerImageActivity leaves by going back, so any result may bring a new image
		if (requestCode == REQUEST_CHOOSE_IMAGE) {
			updateImage();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action bar up arrow
		if (item.getItemId() == android.R.id.home) {
			// Up takes the same path as the back key, so both leave the screen the same way.
			onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	// Shows the current banner image and redraws the preview with it
	public final void updateImage() {
		// Read from BannerUtil each time, so a cleared filename or a newly chosen image both show
		// up here.
		thumbnailImageView.setImageBitmap(BannerUtil.getThumbnail(this));
		updatePreview();
	}


	// Draws the image banner on the frame as exported frames get it
	public final void updatePreview() {
		if (frameBitmap != null) {
			// frameBitmap is assigned only in onCreate, so each preview is drawn from the decoded
			// frame, not from the previous preview.
			imageView.setImageBitmap(BannerUtil.applyImageWatermark(this, frameBitmap));
		}
	}


	public final void updateLabels() {
		// Each label formats the current pref value with its string resource.
		sizeText.setText(String.format(getString(R.string.banner_image_size_fmt), BannerUtil.getImageSize(this)));
		transparencyText.setText(String.format(getString(R.string.banner_opacity_fmt), BannerUtil.getImageTransparency(this)));
		horzMarginText.setText(String.format(getString(R.string.banner_horz_margin_fmt), BannerUtil.getImageHorzMargin(this)));
		vertMarginText.setText(String.format(getString(R.string.banner_vert_margin_fmt), BannerUtil.getImageVertMargin(this)));
	}
}
