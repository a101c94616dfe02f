/*
 * Shows a single checkbox bound to a boolean preference. The value is read once when the screen is
 * created and written back through BannerUtil on every toggle, so the screen has no save step.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The app's one setting: "pref_userInputErrorCheckEnabled" (default true), which makes
 * EditActivity's Make button show the untouched-video-range notice first.
 */
public class SettingsActivity extends AppCompatActivity {
	public CheckBox errorCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_title);

		// Up arrow in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		errorCheckBox = (CheckBox)findViewById(R.id.errorCheckBox);

		// The same default preferences and default value EditActivity reads.
		errorCheckBox.setChecked(BannerUtil.getBooleanPref(this, "pref_userInputErrorCheckEnabled", true));
		// Registered after setChecked, so loading the stored value does not write it back.
		errorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written on every change, so leaving the screen by any path keeps the last state.
				BannerUtil.putBooleanPref(SettingsActivity.this, "pref_userInputErrorCheckEnabled", isChecked);
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action bar up arrow
		if (item.getItemId() == android.R.id.home) {
			// The up arrow closes this screen the same way the back key does.
			onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
