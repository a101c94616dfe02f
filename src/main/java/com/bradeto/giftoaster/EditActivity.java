/*
 * Turns the media files named in the launching intent into a layered frame pipeline kept in
 * editorState, then lets the user tune it through a horizontal tool menu and a one-frame preview.
 * LoadFramesTask builds the layers on a background thread and calls refreshItems and refreshEditor
 * when it finishes. Until then rebuildItems leaves the menu empty, because it only fills the list
 * while editorState.animated is true. Each tool either changes editorState directly and calls
 * refreshEditor, or opens a dialog or child activity whose listeners or onActivityResult refresh
 * the menu and preview. The make button opens ExportDialog, which lists scaled output sizes and
 * passes the chosen one to editorState.exporter. PreviewPlayer plays JPEG frames gathered by
 * ExportFramesTask.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.gif.ui.BannerMenuListener;
import app.gif.ui.DeleteConfirmListener;
import app.gif.ui.FpsCancelListener;
import app.gif.ui.FpsSeekListener;
import app.gif.ui.LoadingDialog;
import app.gif.ui.MaxLowerClickListener;
import app.gif.ui.MaxRaiseClickListener;
import app.gif.ui.MinLowerClickListener;
import app.gif.ui.MinRaiseClickListener;
import app.gif.ui.OptionCancelListener;
import app.gif.ui.PreviewFrameListener;
import app.gif.ui.ProgressCancelListener;
import app.gif.ui.ProgressDialogHelper;
import app.gif.ui.RangeChangeListener;
import app.gif.ui.RangeFinishListener;
import app.gif.ui.SpeedCancelListener;
import app.gif.ui.SpeedDownClickListener;
import app.gif.ui.SpeedSeekListener;
import app.gif.ui.SpeedUpClickListener;
import app.gif.ui.StepSeekListener;
import app.frame.impl.AnimatedGifExporter;
import app.frame.impl.CustomGifExporter;
import app.frame.impl.DirectionalFrames;
import app.frame.impl.IndexedFrames;
import app.frame.impl.RangedFrames;
import app.frame.impl.RepeatedFrames;
import app.frame.impl.TransformedFrames;
import app.media.source.GifSource;
import app.media.source.ImageFileSource;
import app.media.source.ImageListSource;
import app.media.source.IndexedSource;
import app.media.source.SequenceSource;
import app.media.source.VideoSource;
import app.frame.source.EditableSource;
import app.frame.source.Exporter;
import app.frame.source.FrameSequence;
import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.frame.source.SourceGroup;
import app.frame.source.TimedFrameSource;
import app.media.holder.MediaHolder;
import app.graphics.ItemTapListener;
import app.graphics.Point;
import app.graphics.Rect2;
import app.graphics.ScaleMode;
import app.graphics.Size;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditActivity extends AppCompatActivity
{
	// Initial Members
	public TextView frameCountTextView;
	public ImageView previewImageView;
	public RecyclerView recyclerView;
	public TextView stopPreviewTextView;
	public AdView adView;
	/**
	 * Adapter for the tool strip; its menuItems list is also read by the tap listener, so both
	 * always see the same order of entries.
	 */
	public MenuAdapter menuAdapter;
	public InterstitialAd interstitialAd;

	// States
	public final MediaHolder editorState = new MediaHolder();

	// Sequence
	public final PreviewPlayer previewPlayer = new PreviewPlayer();

	public static final int noRequestCode = 0;

	/**
	 * Runs a new PreviewBitmapTask bound to the given activity. This does what refreshEditor does,
	 * except that the frame-count label is not updated.
	 */
	public static void startPreviewBitmapTask(EditActivity activity)
	{
		activity.new PreviewBitmapTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which maps it to
		// onBackPressed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Initialize views
		frameCountTextView = (TextView)findViewById(R.id.frameCountTextView);
		previewImageView = (ImageView)findViewById(R.id.previewImageView);
		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		stopPreviewTextView = (TextView)findViewById(R.id.stopPreviewTextView);
		adView = (AdView)findViewById(R.id.adView);

		// Initialize menu
		menuAdapter = new MenuAdapter();
		// Tools scroll sideways in one row; the RecyclerView stays hidden while PreviewPlayer is
		// playing.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setNestedScrollingEnabled(true);
		// The tapped position indexes menuAdapter.menuItems.items, so a tap resolves to whatever
		// entry rebuildItems last placed at that position.
		recyclerView.addOnItemTouchListener(new ItemTapListener(this, new ItemTapListener.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, int index)
			{
				// A fresh MenuActions per tap; the dialog listeners below receive it and use its
				// helpers and nested tasks.
				MenuActions actionFactory = new MenuActions();
				MenuItemType itemType = menuAdapter.menuItems.items.get(index);
				switch (itemType)
				{
					case PREVIEW:
					{
						// Choices depend on the rendered frame count. With 60 frames the list is
						// first 30, first 50, overall 30, overall 50 and overall 100; with 0
						// frames it is empty. The labels are also passed to the listener so it can
						// match the picked row.
						ArrayList<String> previewOptions = new ArrayList<>();
						if (editorState.thirdLayer.getFrameCount() > 30) previewOptions.add(getString(R.string.preview_first_30_frames));
						if (editorState.thirdLayer.getFrameCount() > 50) previewOptions.add(getString(R.string.preview_first_50_frames));
						if (editorState.thirdLayer.getFrameCount() > 100) previewOptions.add(getString(R.string.preview_first_100_frames));
						if (editorState.thirdLayer.getFrameCount() > 0) previewOptions.add(getString(R.string.preview_overall_30_frames));
						if (editorState.thirdLayer.getFrameCount() > 30) previewOptions.add(getString(R.string.preview_overall_50_frames));
						if (editorState.thirdLayer.getFrameCount() > 50) previewOptions.add(getString(R.string.preview_overall_100_frames));

						AlertDialog.Builder previewBuilder = new AlertDialog.Builder(EditActivity.this);
						previewBuilder.setTitle(R.string.dialog_preview_title);
						previewBuilder.setItems(previewOptions.toArray(new String[0]), new PreviewFrameListener(actionFactory, previewOptions));
						previewBuilder.show();
						break;
					}
					case FRAME_SELECT:
					{
						// Static handoff to the child screen, cleared again in onActivityResult
						// for request code 1. The cast holds because rebuildItems lists
						// FRAME_SELECT only when sourceInfo is IndexedFrames.
						SelectFramesActivity.pendingFrames = (IndexedFrames)editorState.sourceInfo;
						Intent intent = new Intent(getApplicationContext(), SelectFramesActivity.class);
						startActivityForResult(intent, 1);
						break;
					}
					case RANGE:
					{
						// The controller reads the current RangedFrames and its TimedFrameSource
						// from editorState. RANGE is listed only for a single timed source, so
						// those casts hold.
						MenuActions.RangeDialogController controller = actionFactory.new RangeDialogController();
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_video_range, null);
						AlertDialog.Builder rangeBuilder = new AlertDialog.Builder(EditActivity.this);
						rangeBuilder.setView(dialogView);
						rangeBuilder.setOnCancelListener(new ProgressCancelListener(controller, index));
						AlertDialog rangeDialog = rangeBuilder.create();

						// Initialize dialogView
						controller.previewImageView = (ImageView)dialogView.findViewById(R.id.imageView);
						controller.labelTextView = (TextView)dialogView.findViewById(R.id.textView);
						controller.rangeSeekBar = (CrystalRangeSeekbar)dialogView.findViewById(R.id.rangeSeekBar);
						// Label and preview image show the stored range before the bar is
						// configured, so the dialog opens on the current selection.
						controller.updateRangeLabel(controller.editorVideoState.range.start, controller.editorVideoState.range.end);
						controller.updatePreviewImage(controller.editorVideoState.range.start);

						// Configure rangeSeekbar
						CrystalRangeSeekbar rangeSeekBar = controller.rangeSeekBar;
						// The bar's fields are assigned directly and only take effect at apply().
						// The bar spans 0 to the source duration, and both thumbs start at the
						// stored start and end.
						rangeSeekBar.dataType = 1;
						rangeSeekBar.absoluteMinValue = 0.0F;
						rangeSeekBar.minValue = 0.0F;
						rangeSeekBar.maxValue = rangeSeekBar.absoluteMaxValue = controller.duration.floatValue();
						rangeSeekBar.minStartValue = rangeSeekBar.absoluteMinStartValue = controller.editorVideoState.range.start.floatValue();
						rangeSeekBar.maxStartValue = rangeSeekBar.absoluteMaxStartValue = controller.editorVideoState.range.end.floatValue();
						controller.rangeSeekBar.setOnRangeSeekbarChangeListener(new RangeChangeListener(controller));
						controller.rangeSeekBar.setOnRangeSeekbarFinalValueListener(new RangeFinishListener(controller));
						controller.rangeSeekBar.apply();

						// Configure buttons
						dialogView.findViewById(R.id.beginMinusButton).setOnClickListener(new MinLowerClickListener(controller));
						dialogView.findViewById(R.id.beginPlusButton).setOnClickListener(new MinRaiseClickListener(controller));
						dialogView.findViewById(R.id.endMinusButton).setOnClickListener(new MaxLowerClickListener(controller));
						dialogView.findViewById(R.id.endPlusButton).setOnClickListener(new MaxRaiseClickListener(controller));
						rangeDialog.show();
						break;
					}
					case FPS:
					{
						// FPS is listed only for timed sources, and LoadFramesTask builds those as
						// RangedFrames, so this cast matches the menu rule.
						RangedFrames editorVideoState = (RangedFrames)editorState.sourceInfo;
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_fps, null);
						AlertDialog.Builder fpsBuilder = new AlertDialog.Builder(EditActivity.this);
						fpsBuilder.setView(dialogView);
						fpsBuilder.setOnCancelListener(new FpsCancelListener(actionFactory, editorVideoState, index));
						AlertDialog fpsDialog = fpsBuilder.create();

						// Initialize dialogView
						TextView labelTextView = (TextView)dialogView.findViewById(R.id.textView);
						SeekBar seekBar = (SeekBar)dialogView.findViewById(R.id.seekBar);
						labelTextView.setText(String.format("%d fps", editorVideoState.fps));
						// Bar positions 0 to 29 are set as fps minus one. At 10 fps the bar starts
						// at position 9.
						seekBar.setMax(29);
						seekBar.setProgress(editorVideoState.fps - 1);
						seekBar.setOnSeekBarChangeListener(new FpsSeekListener(actionFactory, editorVideoState, labelTextView));
						fpsDialog.show();
						break;
					}
					case LOOP:
					{
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_loop, null);
						AlertDialog.Builder loopBuilder = new AlertDialog.Builder(EditActivity.this);
						loopBuilder.setView(dialogView);
						loopBuilder.setOnCancelListener(new OptionCancelListener(actionFactory, index));
						AlertDialog loopDialog = loopBuilder.create();

						// Initialize dialogView
						TextView labelTextView = (TextView)dialogView.findViewById(R.id.textView);
						SeekBar seekBar = (SeekBar)dialogView.findViewById(R.id.seekBar);
						labelTextView.setText(String.format("%d", editorState.repeatedFrames.count));
						// Loop count is shown as count minus one on a 0 to 9 bar; a count of 1
						// starts at position 0.
						seekBar.setMax(9);
						seekBar.setProgress(editorState.repeatedFrames.count - 1);
						seekBar.setOnSeekBarChangeListener(new StepSeekListener(actionFactory, labelTextView));
						loopDialog.show();
						break;
					}
					case PLAYBACK_SPEED:
					{
						// A source counts as images-only when it is a single ImageFileSource, or a
						// SourceGroup whose first child is one; the other children are not
						// checked.
						boolean isImagesOnly = false;
						if (editorState.sourceInfo.getSource() instanceof ImageFileSource) isImagesOnly = true;
						else if (editorState.sourceInfo.getSource() instanceof SourceGroup)
						{
							SizedSource[] children = ((SourceGroup)editorState.sourceInfo.getSource()).getChildren();
							if ((children[0] instanceof ImageFileSource)) isImagesOnly = true;
						}

						// Positions are set as tenths of the speed minus one, so 1.0x sits at
						// position 9 and 2.5x at 24. The range is 300 positions for image sources
						// and 20 otherwise.
						int sliderRange = isImagesOnly ? 300 : 20;
						int maxFreeSpeed = isImagesOnly ? 100 : 10;
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);
						AlertDialog.Builder speedBuilder = new AlertDialog.Builder(EditActivity.this);
						speedBuilder.setView(dialogView);
						speedBuilder.setOnCancelListener(new SpeedCancelListener(actionFactory, maxFreeSpeed, isImagesOnly, index));
						AlertDialog speedDialog = speedBuilder.create();

						// Initialize dialogView
						TextView labelTextView = (TextView)dialogView.findViewById(R.id.textView);
						SeekBar seekBar = (SeekBar)dialogView.findViewById(R.id.seekBar);
						labelTextView.setText(String.format("%.1fx", editorState.renderer.speed));
						seekBar.setMax(sliderRange - 1);
						seekBar.setProgress((int)Math.round(editorState.renderer.speed * 10) - 1);
						seekBar.setOnSeekBarChangeListener(new SpeedSeekListener(actionFactory, labelTextView));

						// Configure buttons
						dialogView.findViewById(R.id.minusButton).setOnClickListener(new SpeedDownClickListener(actionFactory, seekBar, labelTextView));
						dialogView.findViewById(R.id.plusButton).setOnClickListener(new SpeedUpClickListener(actionFactory, seekBar, labelTextView));
						speedDialog.show();
						break;
					}
					case SCALE:
					{
						// Toggles between fit and fill. Only this entry is rebound, because its
						// icon, tint and label depend on the mode.
						if (editorState.sourceInfo.getScaleMode() == ScaleMode.aspectFit)
						{
							editorState.sourceInfo.setScaleMode(ScaleMode.aspectFill);
						}
						else
						{
							editorState.sourceInfo.setScaleMode(ScaleMode.aspectFit);
						}
						menuAdapter.notifyItemRangeChanged(index, 1);
						refreshEditor();
						break;
					}
					case DIRECTION:
					{
						// Each tap moves one step through a fixed cycle: FORWARD, BACKWARD,
						// FORWARD_RETURN_BACKWARD, BACKWARD_RETURN_FORWARD, then FORWARD again.
						switch (editorState.directionalFrames.direction)
						{
							case BACKWARD:
								editorState.directionalFrames.direction = DirectionalFrames.Direction.FORWARD_RETURN_BACKWARD;
								break;
							case FORWARD_RETURN_BACKWARD:
								editorState.directionalFrames.direction = DirectionalFrames.Direction.BACKWARD_RETURN_FORWARD;
								break;
							case BACKWARD_RETURN_FORWARD:
								editorState.directionalFrames.direction = DirectionalFrames.Direction.FORWARD;
								break;
							case FORWARD:
								editorState.directionalFrames.direction = DirectionalFrames.Direction.BACKWARD;
								break;
						}
						menuAdapter.notifyItemRangeChanged(index, 1);
						refreshEditor();
						break;
					}
					case FILTER:
					{
						// Request code 2 brings the FilterActivity result back to
						// onActivityResult, which rebuilds the menu and the preview.
						actionFactory.new ImageHandoffTask(2, FilterActivity.class).execute();
						break;
					}
					case BANNER:
					{
						ArrayList<String> bannerOptions = new ArrayList<>();
						// The first two rows switch wording between insert and remove, based on
						// whether each banner kind is currently enabled.
						bannerOptions.add(BannerUtil.isTextEnabled(EditActivity.this) ? getString(R.string.remove_text_banner) : getString(R.string.insert_text_banner));
						bannerOptions.add(BannerUtil.isImageEnabled(EditActivity.this) ? getString(R.string.remove_image_banner) : getString(R.string.insert_image_banner));
						bannerOptions.add(getString(R.string.edit_text_banner));
						bannerOptions.add(getString(R.string.edit_image_banner));

						AlertDialog.Builder bannerBuilder = new AlertDialog.Builder(EditActivity.this);
						bannerBuilder.setItems(bannerOptions.toArray(new String[0]), new BannerMenuListener(actionFactory, bannerOptions, index));
						bannerBuilder.show();
						break;
					}
					case ROTATE_CW90:
					{
						// rotationDegrees is never wrapped, so it can pass 360 or go negative. The
						// % 180 test still swaps width and height for -90, because -90 % 180 is
						// -90.
						int relativeRotation = editorState.renderer.rotationDegrees;
						Rect2 relativeCrop = editorState.renderer.crop;
						Size sourceSize = editorState.sourceInfo.getSource().getSize();
						// relativeSize is the frame as currently rotated, so the crop is mapped
						// inside the space it was defined in.
						Size relativeSize = relativeRotation % 180 == 0 ? sourceSize : new Size(sourceSize.height, sourceSize.width);
						// Rotate the crop region clockwise inside the current frame
						editorState.renderer.crop = new Rect2(
							relativeSize.height - relativeCrop.origin.y - relativeCrop.size.height,
							relativeCrop.origin.x,
							relativeCrop.size.height,
							relativeCrop.size.width);
						editorState.renderer.rotationDegrees = (relativeRotation + 90);
						refreshEditor();
						break;
					}
					case ROTATE_CCW90:
					{
						int relativeRotation = editorState.renderer.rotationDegrees;
						Rect2 relativeCrop = editorState.renderer.crop;
						Size sourceSize = editorState.sourceInfo.getSource().getSize();
						Size relativeSize = relativeRotation % 180 == 0 ? sourceSize : new Size(sourceSize.height, sourceSize.width);
						// Rotate the crop region counterclockwise inside the current frame
						editorState.renderer.crop = new Rect2(
							relativeCrop.origin.y,
							relativeSize.width - relativeCrop.origin.x - relativeCrop.size.width,
							relativeCrop.size.height,
							relativeCrop.size.width);
						editorState.renderer.rotationDegrees = (relativeRotation - 90);
						refreshEditor();
						break;
					}
					case FLIP_HORZ:
					{
						// Flips only toggle a renderer flag; the item is rebound so its highlight
						// follows the flag.
						editorState.renderer.flipHorizontal = !editorState.renderer.flipHorizontal;
						menuAdapter.notifyItemRangeChanged(index, 1);
						refreshEditor();
						break;
					}
					case FLIP_VERT:
					{
						editorState.renderer.flipVertical = !editorState.renderer.flipVertical;
						menuAdapter.notifyItemRangeChanged(index, 1);
						refreshEditor();
						break;
					}
				}
			}
		}));
		recyclerView.setAdapter(menuAdapter);
		// The label is only visible while a preview plays; tapping it stops playback and restores
		// the menu.
		stopPreviewTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				previewPlayer.stopPreview();
			}
		});

		// Initialize AdMob
		if (BannerUtil.isProVersionEnabled(this))
		{
			adView.setVisibility(View.GONE);
		}
		else
		{
			// interstitialAd stays null on the isProVersionEnabled branch. onOptionsItemSelected only
			// touches it behind the same isProVersionEnabled check.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.admob_interstitialId));
			interstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdClosed()
				{
					// Closing the ad resets the make-button counter that onOptionsItemSelected
					// increments, and loads the next interstitial.
					BannerUtil.putIntPref(EditActivity.this, "admob_interstitialCount", 0);
					interstitialAd.loadAd(BannerUtil.getAdRequest(EditActivity.this));
				}
			});
			interstitialAd.loadAd(BannerUtil.getAdRequest(this));
			adView.loadAd(BannerUtil.getAdRequest(this));
		}

		// Load selected files
		new LoadFramesTask(getIntent()).execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Playback stops first, so no frameAdvancer tick runs after the source is closed.
		if (previewPlayer.playing) previewPlayer.stopPreview();
		// Clearing animated makes rebuildItems and the bitmap tasks skip editorState from here on.
		editorState.animated = false;
		if (editorState.sourceInfo != null) editorState.sourceInfo.close();
		// Removes the export scratch folder that ExportDialog fills under external storage.
		BannerUtil.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "GIFToaster/.temp"));
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1: // frame select
				// The static handoff set by the FRAME_SELECT tool is released once the child
				// screen returns.
				SelectFramesActivity.pendingFrames = null;
				menuAdapter.refreshItems();
				refreshEditor();
				break;
			case 2: // filter
			// Codes 3 and 4 get the same menu and preview refresh as the filter result.
			case 3:
			case 4:
				menuAdapter.refreshItems();
				refreshEditor();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		final MenuItem makeItem = menu.findItem(R.id.menuMakeButton);
		// Forward clicks on the custom action view to the menu item
		makeItem.getActionView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				menu.performIdentifierAction(makeItem.getItemId(), 0);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuMakeButton:
				// With the check preference on (the default), a single timed source whose range
				// still covers its whole duration gets a notice instead of the export dialog. The
				// range test uses exact double equality with 0.0 and getDuration().
				boolean isRangeEdited = true;
				if (BannerUtil.getBooleanPref(this, "pref_userInputErrorCheckEnabled", true))
				{
					if (editorState.sourceInfo.getSource() instanceof TimedFrameSource && !(editorState.sourceInfo.getSource() instanceof SourceGroup))
					{
						RangedFrames editorVideoState = (RangedFrames)editorState.sourceInfo;
						TimedFrameSource videoSource = (TimedFrameSource)editorState.sourceInfo.getSource();
						if (editorVideoState.range.start == 0.0 && editorVideoState.range.end == videoSource.getDuration())
						{
							isRangeEdited = false;
							AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(EditActivity.this);
							confirmBuilder.setTitle(R.string.notice);
							confirmBuilder.setMessage(R.string.dialog_no_video_range_text);
							// OK hands off to DeleteConfirmListener; Cancel just closes the
							// notice.
							confirmBuilder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this));
							confirmBuilder.setNegativeButton(R.string.cancel, null);
							confirmBuilder.show();
						}
					}
				}
				if (isRangeEdited) new ExportDialog().show();
				if (!BannerUtil.isProVersionEnabled(this))
				{
					// The counter counts make taps. If the stored value is 3, this tap raises it
					// to 4 and tries to show the ad. A new value is stored only when no ad is
					// attempted, so an unloaded ad is retried on the next tap, and onAdClosed
					// resets the counter to 0.
					int count = BannerUtil.getIntPref(this, "admob_interstitialCount", 0);
					if (++count >= 4)
					{
						if (interstitialAd.isLoaded()) interstitialAd.show();
					}
					else
					{
						BannerUtil.putIntPref(this, "admob_interstitialCount", count);
					}
				}
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void updateFrameCount()
	{
		if (editorState.animated)
		{
			// The count comes from secondLayer, after direction changes frame order and length but
			// before transforms. A loop count above 1 is appended in parentheses, for example "…
			// (3)".
			String countString = String.format(getString(R.string.editor_frame_count_fmt), editorState.secondLayer.getFrameCount());
			int loopCount = editorState.repeatedFrames.count;
			if (loopCount > 1) countString = String.format("%s (%d)", countString, loopCount);
			frameCountTextView.setText(countString);
		}
	}

	public final void refreshEditor()
	{
		// Called after every edit, so the count label and single-frame preview track editorState.
		updateFrameCount();
		new PreviewBitmapTask().execute();
	}

	// Menu Class Types
	public enum MenuItemType
	{
		PREVIEW,
		FRAME_SELECT,
		RANGE,
		FPS,
		LOOP,
		PLAYBACK_SPEED,
		SCALE,
		DIRECTION,
		FILTER,
		BANNER,
		CROP,
		ROTATE_CW90,
		ROTATE_CCW90,
		FLIP_HORZ,
		FLIP_VERT;
	}

	// Menu Items List
	public class MenuItemList
	{
		public List<MenuItemType> items = new ArrayList<>();

		/**
		 * Does nothing while editorState.animated is false, so the previous list stays as it was,
		 * and empty before loading.
		 */
		public void rebuildItems()
		{
			// Populate items from current state
			if (editorState.animated)
			{
				items.clear();
				items.add(MenuItemType.PREVIEW);
				if (editorState.sourceInfo instanceof IndexedFrames)
					items.add(MenuItemType.FRAME_SELECT);
				// Timed sources get FPS; RANGE is added only for a single timed source, not a
				// SourceGroup.
				if (editorState.sourceInfo.getSource() instanceof TimedFrameSource)
				{
					if (!(editorState.sourceInfo.getSource() instanceof SourceGroup))
						items.add(MenuItemType.RANGE);
					items.add(MenuItemType.FPS);
				}
				// LOOP appears only for AnimatedGifExporter, which LoadFramesTask picks for render
				// type 2.
				if (editorState.exporter instanceof AnimatedGifExporter)
					items.add(MenuItemType.LOOP);
				items.add(MenuItemType.PLAYBACK_SPEED);
				// SCALE is offered only for grouped sources and image lists.
				if (editorState.sourceInfo.getSource() instanceof SourceGroup
					|| editorState.sourceInfo.getSource() instanceof ImageListSource)
				{
					items.add(MenuItemType.SCALE);
				}
				items.add(MenuItemType.DIRECTION);
				items.add(MenuItemType.FILTER);
				items.add(MenuItemType.BANNER);
				items.add(MenuItemType.ROTATE_CW90);
				items.add(MenuItemType.ROTATE_CCW90);
				items.add(MenuItemType.FLIP_HORZ);
				items.add(MenuItemType.FLIP_VERT);
			}
		}
	}

	// Menu Adapter
	public class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder>
	{
		public MenuItemList menuItems = new MenuItemList();

		/**
		 * Runs when the adapter is attached, which may happen before loading finishes;
		 * LoadFramesTask calls refreshItems afterwards for that reason.
		 */
		@Override
		public void onAttachedToRecyclerView(RecyclerView view)
		{
			menuItems.rebuildItems();
		}

		@Override
		public int getItemCount()
		{
			return menuItems.items.size();
		}

		@Override
		public void onBindViewHolder(MenuViewHolder holder, int index)
		{
			// Icons
			int icon = 0;
			switch (menuItems.items.get(index))
			{
				case PREVIEW:
					icon = R.drawable.preview;
					break;
				case FRAME_SELECT:
					icon = R.drawable.frame_select;
					break;
				case RANGE:
					icon = R.drawable.range;
					break;
				case FPS:
					icon = R.drawable.fps;
					break;
				case LOOP:
					icon = R.drawable.loop;
					break;
				case PLAYBACK_SPEED:
					icon = R.drawable.playback_speed;
					break;
				case SCALE:
					// The scale icon follows the current mode: scale_fill for aspectFill,
					// scale_fit otherwise.
					icon = editorState.sourceInfo.getScaleMode() == ScaleMode.aspectFill ? R.drawable.scale_fill : R.drawable.scale_fit;
					break;
				case DIRECTION:
					switch (editorState.directionalFrames.direction)
					{
						case FORWARD:
							icon = R.drawable.arrow_right;
							break;
						case BACKWARD:
							icon = R.drawable.arrow_left;
							break;
						case FORWARD_RETURN_BACKWARD:
							icon = R.drawable.arrow_return_left;
							break;
						case BACKWARD_RETURN_FORWARD:
							icon = R.drawable.arrow_return_right;
							break;
					}
					break;
				case FILTER:
					icon = R.drawable.filter;
					break;
				case BANNER:
					icon = R.drawable.banner;
					break;
				case CROP:
					icon = R.drawable.crop;
					break;
				case ROTATE_CW90:
					icon = R.drawable.cw90;
					break;
				case ROTATE_CCW90:
					icon = R.drawable.ccw90;
					break;
				case FLIP_HORZ:
					icon = R.drawable.flip_horz;
					break;
				case FLIP_VERT:
					icon = R.drawable.flip_vert;
					break;
			}
			holder.imageView.setImageResource(icon);

			// Highlighting
			int color = R.color.editorItemHighlight;
			switch (menuItems.items.get(index))
			{
				case SCALE:
					if (editorState.sourceInfo.getScaleMode() == ScaleMode.aspectFit)
						color = R.color.editorItem;
					break;
				case DIRECTION:
					if (editorState.directionalFrames.direction == DirectionalFrames.Direction.FORWARD)
						color = R.color.editorItem;
					break;
				case FILTER:
					if (BannerUtil.getFilterMode(EditActivity.this) == 0)
						color = R.color.editorItem;
					break;
				case BANNER:
					if (!BannerUtil.isTextEnabled(EditActivity.this) && !BannerUtil.isImageEnabled(EditActivity.this))
						color = R.color.editorItem;
					break;
				case FLIP_HORZ:
					if (!editorState.renderer.flipHorizontal)
						color = R.color.editorItem;
					break;
				case FLIP_VERT:
					if (!editorState.renderer.flipVertical)
						color = R.color.editorItem;
					break;
				case FRAME_SELECT:
					// Frame selection is plain only when every source frame is still in the
					// indices array.
					if (((RenderableFrames)editorState.sourceInfo.getSource()).getFrameCount()
						== ((IndexedFrames)editorState.sourceInfo).indices.length)
						color = R.color.editorItem;
					break;
				case RANGE:
					RangedFrames editorVideoState = (RangedFrames)editorState.sourceInfo;
					TimedFrameSource videoSource = (TimedFrameSource)editorState.sourceInfo.getSource();
					if (editorVideoState.range.start == 0.0 && editorVideoState.range.end == videoSource.getDuration())
						color = R.color.editorItem;
					break;
				case FPS:
					// FPS is plain only at exactly 10, and speed only at exactly 1.0.
					if (((RangedFrames)editorState.sourceInfo).fps == 10)
						color = R.color.editorItem;
					break;
				case LOOP:
					if (editorState.repeatedFrames.count == 1)
						color = R.color.editorItem;
					break;
				case PLAYBACK_SPEED:
					if (editorState.renderer.speed == 1.0)
						color = R.color.editorItem;
					break;
				default:
					color = R.color.editorItem;
					break;
			}
			holder.imageView.setColorFilter(getResources().getColor(color));

			// Labels
			String label = null;
			switch (menuItems.items.get(index))
			{
				case PREVIEW:
					label = getString(R.string.editor_preview);
					break;
				case RANGE:
					label = getString(R.string.editor_range);
					break;
				case FPS:
					label = String.format(getString(R.string.editor_fps_fmt), ((RangedFrames)editorState.sourceInfo).fps);
					break;
				case LOOP:
					label = String.format(getString(R.string.editor_loop_fmt), editorState.repeatedFrames.count);
					break;
				case PLAYBACK_SPEED:
					label = String.format("%.1fx", editorState.renderer.speed);
					break;
				case FILTER:
					label = getString(R.string.editor_filter);
					break;
				case SCALE:
					label = editorState.sourceInfo.getScaleMode() == ScaleMode.aspectFill ? getString(R.string.editor_fill) : getString(R.string.editor_fit);
					break;
				case DIRECTION:
					label = getString(R.string.editor_direction);
					break;
				case BANNER:
					label = getString(R.string.editor_banner);
					break;
				case CROP:
					label = getString(R.string.editor_crop);
					break;
				case FRAME_SELECT:
					label = getString(R.string.editor_frame);
					break;
				case ROTATE_CW90:
					label = getString(R.string.editor_cw90);
					break;
				case ROTATE_CCW90:
					label = getString(R.string.editor_ccw90);
					break;
				case FLIP_HORZ:
					label = getString(R.string.editor_flip_horz);
					break;
				case FLIP_VERT:
					label = getString(R.string.editor_flip_vert);
					break;
			}
			holder.textView.setText(label);
		}

		@Override
		public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(EditActivity.this).inflate(R.layout.layout_list_menu, parent, false);

			return new MenuViewHolder(view);
		}

		/**
		 * A full notifyDataSetChanged is needed because the set and order of entries can change,
		 * not just their contents.
		 */
		public void refreshItems()
		{
			menuItems.rebuildItems();
			notifyDataSetChanged();
		}
	}

	public class MenuViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView imageView;
		public TextView textView;

		public MenuViewHolder(View itemView)
		{
			super(itemView);

			// Initial members
			imageView = (ImageView)itemView.findViewById(R.id.imageView);
			textView = (TextView)itemView.findViewById(R.id.textView);
		}
	}

	// Renders the preview image
	public class PreviewBitmapTask extends AsyncTask<Integer, Integer, Bitmap>
	{
		public final LoadingDialog progressDialog = new LoadingDialog();
		public int targetSize;

		public PreviewBitmapTask()
		{
			int screenSize = BannerUtil.getScreenWidth(EditActivity.this);
			// The pixel budget is getScreenWidth squared. Scaling by sqrt(budget / pixels) brings width x
			// height down to about the budget. Example: a budget of 1,000,000 and a 2000x2000
			// frame give a factor of 0.5, and the result is 1000x1000. Smaller frames are never
			// enlarged.
			targetSize = BannerUtil.getScreenWidth(EditActivity.this) * screenSize;
		}

		@Override
		public void onPreExecute()
		{
			progressDialog.createDialog(EditActivity.this);
			progressDialog.showDialog();
		}

		@Override
		public Bitmap doInBackground(Integer... params)
		{
			// Resize bitmap to fit memory
			Bitmap resizedBitmap = null;
			// When nothing is loaded the result stays null, and setImageBitmap(null) clears the
			// preview.
			if (editorState.animated)
			{
				resizedBitmap = editorState.thirdLayer.frameAt(0);
				int pixelCount = resizedBitmap.getWidth() * resizedBitmap.getHeight();
				// The double cast keeps the ratio from integer division, which would round any
				// budget smaller than the frame down to 0.
				double scaleFactor = Math.sqrt(targetSize / (double)pixelCount);
				if (scaleFactor < 1)
					resizedBitmap = BannerUtil.scaleBitmapByFactor(resizedBitmap, scaleFactor);
			}
			return resizedBitmap;
		}

		@Override
		public void onPostExecute(Bitmap resultBitmap)
		{
			progressDialog.hideDialog();

			previewImageView.setImageBitmap(resultBitmap);
		}
	}

	/**
	 * Loops over JPEG byte streams held in memory, decoding one per tick on the main-thread
	 * handler. Each tick schedules the next, so playback runs until stopPreview removes the
	 * pending callback.
	 */
	public class PreviewPlayer
	{
		public final Handler handler = new Handler();
		public final Runnable frameAdvancer = new Runnable()
		{
			public void run()
			{
				// Advance to next frame
				ByteArrayInputStream inputStream = new ByteArrayInputStream(frames[frameIndex % frameCount].toByteArray());
				Bitmap frameBitmap = BitmapFactory.decodeStream(inputStream);
				previewImageView.setImageBitmap(frameBitmap);
				// Durations are in seconds; 0.15 becomes a 150 ms delay before the next frame.
				handler.postDelayed(frameAdvancer, (long)(1000.0 * frameDurations[frameIndex % frameCount]));
				++frameIndex;
			}
		};

		public boolean playing;
		public ByteArrayOutputStream[] frames;
		public Double[] frameDurations;
		public int frameCount;
		public int frameIndex;

		public void stopPreview()
		{
			// removeCallbacks drops the one pending tick, which ends the self-rescheduling loop.
			playing = false;
			handler.removeCallbacks(frameAdvancer);
			recyclerView.setVisibility(View.VISIBLE);
			stopPreviewTextView.setVisibility(View.GONE);
			// A screen being destroyed gets no new preview task, which would read the closing source.
			if (!isDestroyed()) refreshEditor();
		}
	}

	public class LoadFramesTask extends AsyncTask<Integer, Integer, Boolean>
	{
		public Intent intent;
		public final LoadingDialog progressDialog = new LoadingDialog();

		public LoadFramesTask(Intent intent)
		{
			this.intent = intent;
		}

		@Override
		public void onPreExecute()
		{
			progressDialog.createDialog(EditActivity.this);
			progressDialog.showDialog();
		}

		@Override
		public Boolean doInBackground(Integer... params)
		{
			// Gather file paths from the intent and Gather selected paths
			MediaHolder renderState = editorState;
			Context context = getApplicationContext();

			// Initialize renderState
			renderState.animated = true;
			// Intent extras: "ed_st" selects media type (default 1), "ed_sl" the file paths and
			// "ed_dr" per-image durations, which only type 3 uses.
			int mediaType = intent.getIntExtra("ed_st", 1);
			String[] filePaths = intent.getStringArrayExtra("ed_sl");
			int[] durations = intent.getIntArrayExtra("ed_dr");
			ArrayList<SizedSource> sources = new ArrayList<>();
			// Type 3 wraps all paths in one ImageListSource. Other types create one source per
			// path, and an unknown type creates none.
			if (mediaType == 3)
			{
				// All images
				ImageListSource imageListSource = new ImageListSource(context, filePaths, durations);
				sources.add(imageListSource);
			}
			else
			{
				// Different types...
				for (int i = 0; i < filePaths.length; ++i)
				{
					String filePath = filePaths[i];
					switch (mediaType)
					{
						case 2: // static
							ImageFileSource imageFileSource = new ImageFileSource(context, filePath);
							sources.add(imageFileSource);
							break;
						case 1: // video
							VideoSource videoSource = new VideoSource(filePath);
							sources.add(videoSource);
							break;
						case 4: // GIF
							GifSource gifSource = new GifSource(filePath);
							sources.add(gifSource);
							break;
					}
				}
			}

			SizedSource mediaSource = null;
			// Several videos are chained with SequenceSource, and several files of any other type
			// are grouped with IndexedSource.
			if (sources.size() > 1)
			{
				// Group sources into a single node
				if (mediaType == 1)
				{
					mediaSource = new SequenceSource(sources.toArray(new SizedSource[0]));
				}
				else
				{
					mediaSource = new IndexedSource(sources.toArray(new SizedSource[0]));
				}
			}
			else
			{
				mediaSource = sources.get(0);
			}

			EditableSource editableSource = null;
			if (mediaSource != null)
			{
				// Videos get a RangedFrames covering 0 to the full duration. Other media get an
				// IndexedFrames whose indices 0 to n-1 select every frame. A source that is not
				// ready leaves editableSource null.
				if (mediaType == 1)
				{
					RangedFrames editingSource = new RangedFrames(mediaSource);
					if (mediaSource.isReady())
					{
						editingSource.range.start = 0.0;
						editingSource.range.end = editingSource.frames.getDuration();
						editableSource = editingSource;
					}
				}
				else
				{
					IndexedFrames editingFrames = new IndexedFrames(mediaSource);
					if (mediaSource.isReady())
					{
						Integer[] indices = new Integer[editingFrames.frames.getFrameCount()];
						for (int i = 0; i < editingFrames.frames.getFrameCount(); ++i) indices[i] = i;
						editingFrames.indices = indices;
						editableSource = editingFrames;
					}
				}
			}

			// Build pipeline and initialize editor state
			renderState.sourceInfo = editableSource;
			// A null sourceInfo keeps animated false, so the menu stays empty and the preview
			// tasks return null.
			if (renderState.sourceInfo == null)
			{
				// This will prevent to play incompatible source
				renderState.animated = false;
			}
			else
			{
				// Layer order: sourceInfo, then direction, then transforms, then repetition, with
				// the exporter fed from the repeated layer.
				renderState.directionalFrames = new DirectionalFrames(renderState.sourceInfo);
				renderState.renderer = new TransformedFrames(context, renderState.directionalFrames);
				renderState.repeatedFrames = new RepeatedFrames(renderState.renderer);
				// Render type comes from "ed_rt". 1 and any unknown value choose
				// CustomGifExporter; 2 chooses AnimatedGifExporter.
				int renderType = intent.getIntExtra("ed_rt", 1);
				switch (renderType)
				{
					default:
					case 1:
						renderState.exporter = new CustomGifExporter(renderState.repeatedFrames);
						break;
					case 2:
						renderState.exporter = new AnimatedGifExporter(renderState.repeatedFrames);
						break;
				}

				// Prepare renderState
				renderState.firstLayer = (FrameSequence)renderState.sourceInfo;
				renderState.secondLayer = renderState.directionalFrames;
				renderState.thirdLayer = renderState.renderer;

				// Set initial crop region
				renderState.renderer.crop = new Rect2(Point.ZERO, editorState.sourceInfo.getSource().getSize());
			}
			// Both branches return true, and onPostExecute does not read the value.
			return true;
		}

		@Override
		public void onPostExecute(final Boolean value)
		{
			progressDialog.hideDialog();

			// Set initial interface
			menuAdapter.refreshItems();
			refreshEditor();
		}
	}

	/**
	 * Helpers for one menu tap, holding the nested controller and tasks that the dialog listeners
	 * use.
	 */
	public class MenuActions
	{
		public final EditActivity activity = EditActivity.this;

		public class RangeDialogController
		{
			public final MenuActions menu = MenuActions.this;
			public RangedFrames editorVideoState;
			public ImageView previewImageView;
			public TextView labelTextView;
			public CrystalRangeSeekbar rangeSeekBar;
			public Double duration;
			public TimedFrameSource videoSource;

			/**
			 * Casts assume a single timed source backed by RangedFrames, which is when
			 * rebuildItems lists RANGE.
			 */
			public RangeDialogController()
			{
				// Prepare services
				editorVideoState = (RangedFrames)editorState.sourceInfo;
				videoSource = (TimedFrameSource)editorState.sourceInfo.getSource();
				duration = videoSource.getDuration();
			}

			public static void applySelectedRange(RangeDialogController dialog)
			{
				// Store the current selection
				double newBegin = dialog.rangeSeekBar.getSelectedMinValue().doubleValue();
				double newEnd = dialog.rangeSeekBar.getSelectedMaxValue().doubleValue();
				double selectedTime = 0.0;
				// The preview jumps to whichever end moved more. Stored 2.0–8.0 and new 2.0–6.5
				// moves the start by 0 and the end by 1.5, so 6.5 is shown. A tie shows the start.
				if (Math.abs(newBegin - dialog.editorVideoState.range.start) < Math.abs(newEnd - dialog.editorVideoState.range.end))
				{
					selectedTime = newEnd;
				}
				else
				{
					selectedTime = newBegin;
				}
				dialog.updatePreviewImage(selectedTime);
				// A new Range object replaces the old one, so the next call compares against this
				// selection.
				dialog.editorVideoState.range = new SizedSource.Range<>(newBegin, newEnd);
				dialog.updateRangeLabel(newBegin, newEnd);
			}

			public final void updateRangeLabel(double start, double end)
			{
				labelTextView.setText(String.format("%s ~ %s", formatTime(start), formatTime(end)));
			}

			public final void updatePreviewImage(double time)
			{
				previewImageView.setImageBitmap(videoSource.frameAt(time));
			}

			public final String formatTime(double time)
			{
				// Truncates to tenths of a second: 75.38 gives 753 tenths, so 3 tenths, 75
				// seconds, 15 seconds and 1 minute, formatted as 1:15.3.
				int tenths = (int)(time * 10);
				int fractional = tenths % 10;
				int totalSec = tenths / 10;
				int seconds = totalSec % 60;
				int minutes = totalSec / 60;
				return String.format("%d:%02d.%d", minutes, seconds, fractional);
			}
		}

		/**
		 * Takes frame 0 of secondLayer, before transforms, downsizes it to the
		 * screen-width-squared budget, and sends it as JPEG bytes under "jba". The child activity
		 * replies to requestCode through onActivityResult.
		 */
		public class ImageHandoffTask extends AsyncTask<Integer, Integer, Bitmap>
		{
			public int requestCode;
			public Class targetClass;
			public final LoadingDialog progressDialog = new LoadingDialog();
			public int maxPixels;

			public ImageHandoffTask(int requestCode, Class targetClass)
			{
				this.requestCode = requestCode;
				this.targetClass = targetClass;
				int screenSize = BannerUtil.getScreenWidth(EditActivity.this);
				maxPixels = BannerUtil.getScreenWidth(EditActivity.this) * screenSize;
			}

			@Override
			public void onPreExecute()
			{
				progressDialog.createDialog(EditActivity.this);
				progressDialog.showDialog();
			}

			@Override
			public Bitmap doInBackground(Integer... params)
			{
				// Resize the frame if it is too large for the hardware
				MediaHolder renderState = editorState;
				Bitmap resizedFrame = null;
				if (renderState.animated)
				{
					resizedFrame = renderState.secondLayer.frameAt(0);
					int pixelCount = resizedFrame.getWidth() * resizedFrame.getHeight();
					double downscale = Math.sqrt(maxPixels / (double)pixelCount);
					if (downscale < 1) resizedFrame = BannerUtil.scaleBitmapByFactor(resizedFrame, downscale);
				}

				return resizedFrame;
			}

			@Override
			public void onPostExecute(Bitmap resizedFrame)
			{
				progressDialog.hideDialog();

				// Serialize as JPEG
				ByteArrayOutputStream frameStream = new ByteArrayOutputStream();
				// JPEG at quality 90 keeps the byte array in the intent smaller than the raw
				// pixels would be.
				resizedFrame.compress(Bitmap.CompressFormat.JPEG, 90, frameStream);
				byte[] frameData = frameStream.toByteArray();

				// Hand the frame to the target activity
				Intent intent = new Intent(getApplicationContext(), targetClass);
				intent.putExtra("jba", frameData);
				startActivityForResult(intent, requestCode);
			}
		}

		// Collects frames for the animated preview
		public class ExportFramesTask extends AsyncTask<Integer, Integer, Boolean>
		{
			public final ProgressDialogHelper progressDialog = new ProgressDialogHelper();
			public List<ByteArrayOutputStream> frameStreams = new ArrayList<>();
			public List<Double> frameDurations = new ArrayList<>();
			public boolean firstFramesOnly;
			public int maxPixels;

			public ExportFramesTask(boolean firstFramesOnly)
			{
				this.firstFramesOnly = firstFramesOnly;
				// Calculate max pixels for memory safety
				int screenSize = BannerUtil.getScreenWidth(EditActivity.this);
				this.maxPixels = BannerUtil.getScreenWidth(EditActivity.this) * screenSize;
			}

			@Override
			public void onPreExecute()
			{
				progressDialog.createDialog(EditActivity.this);
				progressDialog.showDialog();
			}

			@Override
			public Boolean doInBackground(Integer... args)
			{
				// The request is capped at the real frame count. firstFramesOnly true takes the first
				// frames one by one. Otherwise the frames are spread over the whole sequence.
				// Example: 200 frames with a request of 50 gives an interval of 4.0, so frames 0,
				// 4, ... 196 are taken. With 75 frames and a request of 50 the interval is 1.5,
				// and rounding picks 0, 2, 3, 5, 6 and so on.
				int frameCount = Math.min(args[0], editorState.thirdLayer.getFrameCount());
				double frameInterval = 1;
				if (!firstFramesOnly)
				{
					// Spread the frames over the whole sequence
					frameInterval = editorState.thirdLayer.getFrameCount() / (double)frameCount;
				}

				for (int i = 0; i < frameCount; ++i)
				{
					// Report progress
					publishProgress(i, frameCount);

					// Get specific frame and compress to JPEG for memory
					int frameIndex = (int)Math.round(i * frameInterval);
					Bitmap thumbnailBitmap = editorState.thirdLayer.frameAt(frameIndex);
					if (thumbnailBitmap != null)
					{
						int pixelCount = thumbnailBitmap.getWidth() * thumbnailBitmap.getHeight();
						double scaleFactor = Math.sqrt(maxPixels / (double)pixelCount);
						if (scaleFactor < 1)
							thumbnailBitmap = BannerUtil.scaleBitmapByFactor(thumbnailBitmap, scaleFactor);
						ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
						// A frame enters the lists only if it is non-null and compresses, so the
						// lists can be shorter than frameCount. Both lists are appended together,
						// so they stay aligned by index.
						if (thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream))
						{
							frameStreams.add(thumbnailStream);
							// Each kept frame stands for frameInterval source frames, so its
							// duration is scaled up. At interval 4, a 0.1 s frame plays for 0.4 s
							// and the sample spans roughly the original time.
							frameDurations.add(editorState.thirdLayer.frameDuration(frameIndex) * frameInterval);
						}
					}
				}

				return true;
			}

			@Override
			public void onProgressUpdate(Integer... argumentArray)
			{
				int position = argumentArray[0] + 1;
				int maxValue = argumentArray[1];
				progressDialog.progressBar.setMax(maxValue);
				progressDialog.progressBar.setProgress(position);
				progressDialog.messageView.setText(String.format("%d / %d", position, maxValue));
			}

			@Override
			public void onPostExecute(Boolean result)
			{
				// Start previewing from frame streams
				progressDialog.hideDialog();
				ByteArrayOutputStream[] streams = frameStreams.toArray(new ByteArrayOutputStream[0]);
				Double[] durations = frameDurations.toArray(new Double[0]);
				previewPlayer.frames = streams;
				previewPlayer.frameDurations = durations;
				// The count comes from the streams actually kept, not the requested number,
				// because skipped frames never entered the lists.
				previewPlayer.frameCount = streams.length;
				previewPlayer.frameIndex = 0;
				previewPlayer.playing = true;
				// The first frame is posted immediately; later frames are scheduled by
				// frameAdvancer itself.
				previewPlayer.handler.post(previewPlayer.frameAdvancer);
				recyclerView.setVisibility(View.GONE);
				stopPreviewTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Offers eleven scales, from 1/16 to actual size, each with a computed resolution and an
	 * enabled flag, then exports at the chosen size into a scratch folder.
	 */
	public class ExportDialog
	{
		public final EditActivity activity = EditActivity.this;

		public void show()
		{
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_recyclerview, null);
			AlertDialog.Builder resolutionBuilder = new AlertDialog.Builder(EditActivity.this);
			resolutionBuilder.setView(dialogView);
			final AlertDialog resolutionDialog = resolutionBuilder.create();

			// Initialize dialogView
			final RecyclerView recyclerView = (RecyclerView)dialogView.findViewById(R.id.recyclerView);
			final ArrayList<ResolutionOption> resolutionOptions = new ArrayList<>();
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_sixteen), chooseResolution(1 / 16.0), fitsSizeLimit(1 / 16.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_fourteen), chooseResolution(1 / 14.0), fitsSizeLimit(1 / 14.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_twelve), chooseResolution(1 / 12.0), fitsSizeLimit(1 / 12.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_ten), chooseResolution(1 / 10.0), fitsSizeLimit(1 / 10.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_eight), chooseResolution(1 / 8.0), fitsSizeLimit(1 / 8.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_six), chooseResolution(1 / 6.0), fitsSizeLimit(1 / 6.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_quarter), chooseResolution(1 / 4.0), fitsSizeLimit(1 / 4.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_third), chooseResolution(1 / 3.0), fitsSizeLimit(1 / 3.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_half), chooseResolution(1 / 2.0), fitsSizeLimit(1 / 2.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_three_quarter), chooseResolution(3 / 4.0), fitsSizeLimit(3 / 4.0)));
			resolutionOptions.add(new ResolutionOption(getString(R.string.resolution_actual), chooseResolution(1.0), fitsSizeLimit(1.0)));

			final ResolutionAdapter adapter = new ResolutionAdapter(resolutionOptions.toArray(new ResolutionOption[0]));
			recyclerView.setLayoutManager(new LinearLayoutManager(EditActivity.this));
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.addItemDecoration(new DividerItemDecoration(EditActivity.this, DividerItemDecoration.VERTICAL));
			recyclerView.addOnItemTouchListener(new ItemTapListener(EditActivity.this, new ItemTapListener.OnItemClickListener()
			{
				@Override
				public void onItemClick(View view, int index)
				{
					// Fetch selected option
					ResolutionOption option = null;
					// Only type-1 rows map to options, shifted by one for the header. Taps on the
					// header, the guide or a disabled option do nothing.
					if (adapter.getItemViewType(index) == 1)
					{
						option = adapter.options[index - 1];
					}

					if (option != null)
					{
						if (option.enabled)
						{
							// The resolution dialog closes before export starts; from then on,
							// progress and the result go through ExportResultListener.
							resolutionDialog.cancel();

							// Build up export pipeline
							File tempDirectory = new File(Environment.getExternalStorageDirectory(), "GIFToaster/.temp");
							BannerUtil.ensureDirectory(tempDirectory);
							BannerUtil.deleteRecursive(tempDirectory);
							// CustomGifExporter gets a GIF file name; any other exporter gets a
							// video file name.
							String fileName = editorState.exporter instanceof CustomGifExporter ? BannerUtil.newGifFileName() : BannerUtil.newVideoFileName();
							String filePath = tempDirectory.getPath() + "/" + fileName;
							ExportResultListener listener = new ExportResultListener();

							// Start encoder
							editorState.exporter.export(filePath, option.resolution, listener);
						}
					}
				}
			}));
			recyclerView.setAdapter(adapter);
			resolutionDialog.show();
		}

		public final Size chooseResolution(double scale)
		{
			boolean isGifExporter = editorState.exporter instanceof CustomGifExporter;
			// Sizes for non-GIF exporters are multiples of 16, while GIF sizes keep any integer.
			int factor = isGifExporter ? 1 : 16;
			Size sourceSize = editorState.renderer.crop.size;

			// Estimate raw dimensions
			int estimatedWidth = (int)Math.round(sourceSize.width * scale);
			int estimatedHeight = (int)Math.round(sourceSize.height * scale);
			// Rounds down and up to the factor and keeps whichever is closer to the estimated
			// aspect ratio. A 500x300 crop at 1/3 estimates 167x100 (1.67). 160x96 (1.667) beats
			// 176x112 (1.571), so 160x96 is used. The lower size never drops below 1.
			Size lowerDimension = new Size(
				Math.max((estimatedWidth / factor) * factor, 1),
				Math.max((estimatedHeight / factor) * factor, 1));
			Size higherDimension = new Size(
				(estimatedWidth + factor - 1) / factor * factor,
				(estimatedHeight + factor - 1) / factor * factor);

			// Compute aspect ratios for comparison
			double essentialRatio = estimatedWidth / (double)estimatedHeight;
			double lowerRatio = lowerDimension.width / (double)lowerDimension.height;
			double higherRatio = higherDimension.width / (double)higherDimension.height;

			// Compare to determine the best resolution to use
			return Math.abs(essentialRatio - lowerRatio) < Math.abs(essentialRatio - higherRatio) ? lowerDimension : higherDimension;
		}

		public final boolean fitsSizeLimit(double scale)
		{
			// No size limit when ads are disabled
			if (BannerUtil.isProVersionEnabled(EditActivity.this)) return true;
			// Outside pro mode, an option is enabled only if its chosen resolution has at most
			// 129600 pixels: 400x300 (120000) passes, 500x300 (150000) does not.
			Size approxSize = chooseResolution(scale);
			return (approxSize.width * approxSize.height) <= 129600;
		}

		/**
		 * Row 0 is a header, rows 1 to options.length are options, and a trailing guide row is
		 * added only outside pro mode.
		 */
		public class ResolutionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		{
			public ResolutionOption[] options;
			public boolean showGuide;

			public ResolutionAdapter(ResolutionOption[] options)
			{
				this.options = options;
				this.showGuide = !BannerUtil.isProVersionEnabled(EditActivity.this);
			}

			@Override
			public int getItemCount()
			{
				// Eleven options plus the header give 12 rows, or 13 with the guide.
				return 1 + options.length + (showGuide ? 1 : 0);
			}

			@Override
			public int getItemViewType(int index)
			{
				if (index == 0)
				{
					return 2;
				}
				else if (index <= options.length)
				{
					return 1;
				}
				else
				{
					return 3;
				}
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// Header (type 2) and guide (type 3) share one layout and holder, so
				// onBindViewHolder only sets different text and color.
				if (viewType != 1)
				{
					View view = LayoutInflater.from(EditActivity.this).inflate(R.layout.layout_list_resolution_guide, parent, false);
					return new HeaderViewHolder(view);
				}
				else
				{
					View view = LayoutInflater.from(EditActivity.this).inflate(R.layout.layout_list_resolution, parent, false);
					return new ResolutionViewHolder(view);
				}
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int index)
			{
				switch (getItemViewType(index))
				{
					case 1:
					{
						// Options start at row 1, so the array index is one less than the row.
						int positionIndex = index - 1;
						ResolutionViewHolder resolutionViewHolder = (ResolutionViewHolder)holder;
						resolutionViewHolder.titleTextView.setText(options[positionIndex].label);
						resolutionViewHolder.detailTextView.setText(String.format("%dx%d", options[positionIndex].resolution.width, options[positionIndex].resolution.height));
						if (!options[positionIndex].enabled)
						{
							resolutionViewHolder.titleTextView.setPaintFlags(resolutionViewHolder.titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							resolutionViewHolder.titleTextView.setTextColor(getResources().getColor(R.color.commonTextRed));
							resolutionViewHolder.detailTextView.setTextColor(getResources().getColor(R.color.commonTextRed));
						}
						else
						{
							// Recycled holders may still carry a strike-through from a disabled
							// row, so the flag is cleared explicitly for enabled rows.
							resolutionViewHolder.titleTextView.setPaintFlags(resolutionViewHolder.titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
							resolutionViewHolder.titleTextView.setTextColor(getResources().getColor(R.color.commonTextGray));
							resolutionViewHolder.detailTextView.setTextColor(getResources().getColor(R.color.commonTextGray));
						}
						break;
					}
					case 2:
						HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
						headerViewHolder.headerTextView.setText(getString(R.string.resolution_header));
						headerViewHolder.headerTextView.setTextColor(getResources().getColor(R.color.commonTextGray));
						break;
					case 3:
						HeaderViewHolder guideHolder = (HeaderViewHolder)holder;
						guideHolder.headerTextView.setText(getString(R.string.resolution_footer));
						guideHolder.headerTextView.setTextColor(getResources().getColor(R.color.commonTextRed));
						break;
				}
			}
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder
		{
			public TextView headerTextView;

			public HeaderViewHolder(View itemView)
			{
				super(itemView);
				// Initial members
				headerTextView = (TextView)itemView.findViewById(R.id.textView);
			}
		}

		public class ResolutionViewHolder extends RecyclerView.ViewHolder
		{
			public TextView titleTextView;
			public TextView detailTextView;

			public ResolutionViewHolder(View itemView)
			{
				super(itemView);

				// Initial members
				titleTextView = (TextView)itemView.findViewById(R.id.titleTextView);
				detailTextView = (TextView)itemView.findViewById(R.id.detailTextView);
			}
		}

		public class ResolutionOption
		{
			public String label;
			public Size resolution;
			public boolean enabled;

			public ResolutionOption(String label, Size resolution, boolean enabled)
			{
				this.label = label;
				this.resolution = resolution;
				this.enabled = enabled;
			}
		}

		/**
		 * Receives exporter callbacks: progress counts are shown one-based, and the finished
		 * result is passed on as string extras.
		 */
		public class ExportResultListener implements Exporter.ProgressListener
		{
			public final ExportDialog exportDialog = ExportDialog.this;
			public final ProgressDialogHelper progressDialog = new ProgressDialogHelper();

			@Override
			public void onProgress(int iteration, int max)
			{
				progressDialog.progressBar.setMax(max);
				progressDialog.progressBar.setProgress(iteration + 1);
				progressDialog.messageView.setText(String.format("%d / %d", iteration + 1, max));
			}

			@Override
			public void onFinished(Map<String, String> result)
			{
				progressDialog.hideDialog();
				// A null result means the export failed and shows a centered toast. Otherwise
				// every key and value becomes an extra for ReportActivity.
				if (result == null)
				{
					Toast toast = Toast.makeText(EditActivity.this, R.string.toast_editor_encode_failed, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					Intent reportIntent = new Intent(EditActivity.this, ReportActivity.class);
					for (Map.Entry<String, String> entry : result.entrySet())
					{
						reportIntent.putExtra(entry.getKey(), entry.getValue());
					}
					startActivity(reportIntent);
				}
			}
		}
	}
}
