/*
 * Builds a live editor for the text-banner preferences. Each control is loaded from BannerUtil,
 * writes its own pref when it changes, and then redraws the preview by drawing the banner onto the
 * decoded frame. Spinner positions map to stored values through fontPaths, COLORS or the position
 * index itself. Callbacks whose position already matches the stored value are ignored. Seek bars
 * go through bindSeekBar, which also refreshes the numeric labels. Without a "jba" extra the
 * controls still store prefs, but nothing is drawn.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the text banner prefs that BannerUtil.applyTextWatermark reads. The frame passed as "jba"
 * bytes is shown with the text drawn on it, redrawn whenever a control changes a pref.
 */
public class TextBannerActivity extends AppCompatActivity {
	// The colour choices of the text and the outline, named by colorNames
	public static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};

	// The frame without the banner
	public Bitmap frameBitmap;
	public ImageView imageView;
	/**
	 * Numeric labels that updateLabels rewrites from the stored prefs, not from the seek bars.
	 */
	public TextView fontSizeText;
	public TextView transparencyText;
	public TextView outlineSizeText;
	// "DefaultFont" followed by the font files of the device
	public List<String> fontPaths = new ArrayList<>();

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
		setContentView(R.layout.activity_text_banner);
		setTitle(R.string.edit_text_banner);

		// Up arrow in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		imageView = (ImageView)findViewById(R.id.imageView);
		fontSizeText = (TextView)findViewById(R.id.fontSizeTextView);
		transparencyText = (TextView)findViewById(R.id.transparencyTextView);
		outlineSizeText = (TextView)findViewById(R.id.outlineSizeTextView);

		// Decoded once. If the bytes are not an image, decodeByteArray gives null and
		// updatePreview then draws nothing.
		if (getIntent().hasExtra("jba")) {
			byte[] bitmapBytes = getIntent().getByteArrayExtra("jba");
			frameBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		}

		// Text: an empty text is stored as typed and draws nothing
		EditText textEdit = (EditText)findViewById(R.id.textEditText);
		// Set before the watcher is added, so loading the stored text does not trigger a write.
		textEdit.setText(BannerUtil.getText(this));
		textEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Stored on every keystroke. No label depends on the text, so only the preview is
				// redrawn.
				BannerUtil.putStringPref(TextBannerActivity.this, "tb_text", s.toString());
				updatePreview();
			}
		});

		// Font
		fontPaths.add("DefaultFont");
		// fontNames stays index-aligned with fontPaths: both get the default entry first and then
		// one entry per kept file, so one spinner position indexes either list.
		List<String> fontNames = new ArrayList<>();
		fontNames.add(getString(R.string.banner_font_default));
		// listFiles returns null when the folder can't be read; in that case only the default font
		// is offered.
		File[] fontFiles = new File("/system/fonts").listFiles();
		if (fontFiles != null) {
			// Sorted by path, so the list order and the positions stay the same between launches.
			Arrays.sort(fontFiles);
			for (File fontFile : fontFiles) {
				// Only the .ttf extension is kept, in any letter case; for example A.TTF passes
				// and B.otf is skipped.
				if (fontFile.getName().toLowerCase().endsWith(".ttf")) {
					fontPaths.add(fontFile.getAbsolutePath());
					fontNames.add(BannerUtil.getFileNameWithoutExtension(fontFile.getAbsolutePath()));
				}
			}
		}
		Spinner fontSpinner = (Spinner)findViewById(R.id.fontSpinner);
		fontSpinner.setAdapter(newSpinnerAdapter(fontNames));
		// A stored path that is not in the list gives indexOf -1, which Math.max turns into entry
		// 0, the default font.
		fontSpinner.setSelection(Math.max(fontPaths.indexOf(BannerUtil.getFontPath(this)), 0));
		fontSpinner.setOnItemSelectedListener(new SpinnerListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call only reports the initial selection, which changes nothing
				if (position != Math.max(fontPaths.indexOf(BannerUtil.getFontPath(TextBannerActivity.this)), 0)) {
					BannerUtil.putStringPref(TextBannerActivity.this, "tb_fontPath", fontPaths.get(position));
					updatePreview();
				}
			}
		});

		// Size, 0 to 26
		bindSeekBar((SeekBar)findViewById(R.id.fontSizeSeekBar), BannerUtil.getFontSize(this), "tb_fontSize", refresh);

		// Colour
		Spinner textColorSpinner = (Spinner)findViewById(R.id.textColorSpinner);
		textColorSpinner.setAdapter(newSpinnerAdapter(colorNames()));
		// colorIndex falls back to 0, white, when the stored colour is not one of COLORS.
		textColorSpinner.setSelection(colorIndex(BannerUtil.getTextColor(this)));
		textColorSpinner.setOnItemSelectedListener(new SpinnerListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Compared by RGB through colorIndex, so the initial callback writes nothing even
				// if the stored alpha differs from the COLORS entry.
				if (position != colorIndex(BannerUtil.getTextColor(TextBannerActivity.this))) {
					// Stores the full COLORS value, alpha included.
					BannerUtil.putIntPref(TextBannerActivity.this, "tb_textColor", COLORS[position]);
					updatePreview();
				}
			}
		});

		// Transparency, 0 (invisible) to 100 (opaque)
		bindSeekBar((SeekBar)findViewById(R.id.transparencySeekBar), BannerUtil.getTextTransparency(this), "tb_transparency", refresh);

		// Outline on/off
		CheckBox outlineCheckBox = (CheckBox)findViewById(R.id.outlineCheckBox);
		outlineCheckBox.setChecked(BannerUtil.isTextOutlineEnabled(this));
		outlineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BannerUtil.putBooleanPref(TextBannerActivity.this, "tb_isOutlineEnabled", isChecked);
				updatePreview();
			}
		});

		// Outline colour
		Spinner outlineColorSpinner = (Spinner)findViewById(R.id.outlineColorSpinner);
		outlineColorSpinner.setAdapter(newSpinnerAdapter(colorNames()));
		outlineColorSpinner.setSelection(colorIndex(BannerUtil.getTextOutlineColor(this)));
		outlineColorSpinner.setOnItemSelectedListener(new SpinnerListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != colorIndex(BannerUtil.getTextOutlineColor(TextBannerActivity.this))) {
					BannerUtil.putIntPref(TextBannerActivity.this, "tb_outlineColor", COLORS[position]);
					updatePreview();
				}
			}
		});

		// Outline size
		bindSeekBar((SeekBar)findViewById(R.id.outlineSizeSeekBar), BannerUtil.getTextOutlineSize(this), "tb_outlineSize", refresh);

		// Position, 0 to 8
		List<String> positionNames = new ArrayList<>();
		// Nine positions, 0 to 8, named by BannerUtil. The spinner position is itself the stored
		// value.
		for (int i = 0; i < 9; i++) {
			positionNames.add(BannerUtil.getPositionName(this, i));
		}
		Spinner positionSpinner = (Spinner)findViewById(R.id.positionSpinner);
		positionSpinner.setAdapter(newSpinnerAdapter(positionNames));
		// Relies on the stored position lying within 0 to 8, the range of the spinner's entries.
		positionSpinner.setSelection(BannerUtil.getTextPosition(this));
		positionSpinner.setOnItemSelectedListener(new SpinnerListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != BannerUtil.getTextPosition(TextBannerActivity.this)) {
					BannerUtil.putIntPref(TextBannerActivity.this, "tb_position", position);
					updatePreview();
				}
			}
		});

		// Draws once, so the labels and preview match the prefs even when no listener fired during
		// setup.
		updateLabels();
		updatePreview();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action bar up arrow
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	// Draws the text banner on the frame as exported frames get it
	public final void updatePreview() {
		// Nothing is drawn until a frame has been decoded.
		if (frameBitmap != null) {
			imageView.setImageBitmap(BannerUtil.applyTextWatermark(this, frameBitmap));
		}
	}


	public final void updateLabels() {
		// Reads the prefs rather than the seek bars, so each label shows the value as it is
		// stored.
		fontSizeText.setText(String.format(getString(R.string.banner_font_size_fmt), BannerUtil.getFontSize(this)));
		transparencyText.setText(String.format(getString(R.string.banner_opacity_fmt), BannerUtil.getTextTransparency(this)));
		outlineSizeText.setText(String.format(getString(R.string.banner_outline_size_fmt), BannerUtil.getTextOutlineSize(this)));
	}


	public final List<String> colorNames() {
		// The order must match COLORS, because one spinner position indexes both lists.
		return Arrays.asList(getString(R.string.banner_color_white), getString(R.string.banner_color_black),
				getString(R.string.banner_color_gray), getString(R.string.banner_color_red),
				getString(R.string.banner_color_yellow), getString(R.string.banner_color_green),
				getString(R.string.banner_color_blue));
	}


	// The position of the colour in COLORS, comparing RGB only as the watermark does; 0 if absent
	public static int colorIndex(int color) {
		for (int i = 0; i < COLORS.length; i++) {
			// Masking with 0x00FFFFFF drops alpha. For example, a stored 0x80FF0000 matches
			// Color.RED (0xFFFF0000) and returns index 3.
			if ((COLORS[i] & 0x00FFFFFF) == (color & 0x00FFFFFF)) {
				return i;
			}
		}
		// Any unknown colour selects white, the first entry.
		return 0;
	}


	public final ArrayAdapter<String> newSpinnerAdapter(List<String> names) {
		// The closed spinner uses the platform's simple text rows; the open list uses its
		// drop-down rows.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}


	/**
	 * Leaves onNothingSelected empty, so each spinner only has to implement onItemSelected.
	 */
	public abstract static class SpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}


	// Shows value on the SeekBar and stores each change as the int pref key, then runs refresh
	public static void bindSeekBar(SeekBar seekBar, int value, final String key, final Runnable refresh) {
		// Progress is set before the listener is attached, so loading the value stores nothing.
		// SeekBar caps a value above its max.
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stores every change, whether from the user or from code, through the bar's own
				// context. That is why the method needs no activity and can be static.
				BannerUtil.putIntPref(seekBar.getContext(), key, progress);
				// Runs on every step of a drag, so the label and preview follow the thumb.
				refresh.run();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
