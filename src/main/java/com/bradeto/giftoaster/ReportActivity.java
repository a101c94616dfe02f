/*
 * Shows one finished GIF or video whose path, size, pixel dimensions, duration and frame counts
 * arrive as string extras on the launching intent, and offers a horizontal menu to save it, toggle
 * its scaling or list its details. onCreate wires the views and the menu, then routes each tap by
 * the MenuAction found at that position in the adapter's model. A GIF is drawn through a
 * GifDrawable; anything else plays in a VideoView that restarts on touch. The scale toggle flips
 * shared state (scaleType for GIFs, fitToScreen for videos) that both the display and MenuAdapter
 * read, so the tapped item is re-bound after every flip. Saving copies the file off the main
 * thread with SaveImageTask, which then asks the media scanner to index the copy and shows a
 * result toast.
 */
package com.bradeto.giftoaster;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.banner.BannerUtil;
import app.gif.ui.ProgressDialogHelper;
import app.graphics.ItemTapListener;
import app.graphics.Point;
import app.graphics.Rect2;
import app.graphics.Size;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifInfoHandle;

public class ReportActivity
	extends AppCompatActivity
{
	
	
	
	/**
	 * Its model is only filled in onAttachedToRecyclerView, so tap positions resolve against the
	 * list once setAdapter has run.
	 */
	public MenuAdapter menuAdapter;

	public GifImageView gifView;
	public View videoContainer;
	public VideoView videoView;
	public RecyclerView recyclerView;

	/**
	 * Only meaningful for GIFs; the menu maps FIT_CENTER to the fill state and CENTER to original
	 * size.
	 */
	public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	/**
	 * Only meaningful for videos; read by resizeVideoView and by the menu's icon, tint and label.
	 */
	public boolean fitToScreen = true;

	public AdView adView;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		this.gifView = findViewById(R.id.gifImageView);
		this.videoContainer = findViewById(R.id.videoViewContainer);
		this.videoView = findViewById(R.id.videoView);
		this.recyclerView = findViewById(R.id.recyclerView);
		this.adView = findViewById(R.id.adView);

		this.menuAdapter = new MenuAdapter();
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.recyclerView.setNestedScrollingEnabled(true);

		ItemTapListener.OnItemClickListener itemClickListener = (final View view, final int position) ->
		{
			ActionHandler actionHandler = new ActionHandler();
			// The position reported by the tap listener indexes directly into the adapter's item
			// list, so menu order and action order stay in step.
			MenuAction action = this.menuAdapter.model.items.get(position);
			switch (action)
			{
				case SAVE:
				{
					File destFile;

					// The GIFToaster folder under the public Pictures directory is created if
					// needed before a file name is chosen inside it.
					File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFToaster");
					BannerUtil.ensureDirectory(destDir);

					String srcFilePath = getIntent().getStringExtra("rs_fp");
					File srcFile = new File(srcFilePath);
					// The source file's extension decides which name generator is used, so a saved
					// video is not given a GIF name.
					String destFileName = isGifFile() ? BannerUtil.newGifFileName() : BannerUtil.newVideoFileName();

					destFile = new File(destDir, destFileName);
					// The task notes at construction whether the destination already exists; if it
					// does, nothing is copied and no scan is sent, but the success toast still
					// appears.
					actionHandler.new SaveImageTask(srcFile, destFile).execute();  // background thread
					break;

				}
				case SCALE:
				{
					if (isGifFile())
					{
						// Alternates between CENTER and FIT_CENTER; starting from FIT_CENTER, the
						// first tap gives CENTER.
						this.scaleType = (this.scaleType == ImageView.ScaleType.CENTER ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
						this.gifView.setScaleType(this.scaleType);
					}
					else
					{
						this.fitToScreen = !this.fitToScreen;
						// The layout size is recomputed from the new flag rather than toggled
						// directly.
						resizeVideoView(this);
					}
					// Rebinding just this row refreshes its icon, tint and label from the state
					// changed above.
					menuAdapter.notifyItemRangeChanged(position, 1);
					break;
				}
				case INFO:
				{
					InfoDialogHelper infoDialogHelper = new InfoDialogHelper();
					LayoutInflater inflater = getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.dialog_recyclerview, null);
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setView(dialogLayout);
					Dialog dialog = dialogBuilder.create();

					RecyclerView recyclerView = dialogLayout.findViewById(R.id.recyclerView);
					// InfoAdapter is an inner class of the helper, so it needs a helper instance
					// to be created.
					InfoDialogHelper.InfoAdapter infoAdapter = infoDialogHelper.new InfoAdapter();
					recyclerView.setLayoutManager(new LinearLayoutManager(this));
					recyclerView.setItemAnimator(new DefaultItemAnimator());
					recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
					recyclerView.setAdapter(infoAdapter);

					dialog.show();
					break;
				}
			}
		};

		this.recyclerView.addOnItemTouchListener(new ItemTapListener(this, itemClickListener));
		this.recyclerView.setAdapter(menuAdapter);

		// Pro users get the ad view removed from layout entirely; everyone else gets a request
		// loaded.
		if (BannerUtil.isProVersionEnabled(this))
		{
			this.adView.setVisibility(View.GONE);
		}
		else
		{
			this.adView.loadAd(BannerUtil.getAdRequest(this));
		}

		if (isGifFile())
		{
			this.gifView.setVisibility(View.VISIBLE);

			try
			{
				GifDrawable gifDrawable = new GifDrawable(new GifInfoHandle(getIntent().getStringExtra("rs_fp")), null, null, true);
				this.gifView.setImageDrawable(gifDrawable);
				this.gifView.setScaleType(this.scaleType);
			}
			catch (Exception e)
			{
			}
		}
		else  // not a GIF: play it as a video
		{
			this.videoContainer.setVisibility(View.VISIBLE);

			videoView.setVideoPath(getIntent().getStringExtra("rs_fp"));

			// Every touch is consumed by returning true; only the finger lifting restarts playback
			// from the start, giving tap-to-replay.
			videoView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						videoView.seekTo(0);
						videoView.start();
					}
					return true;
				}
			});

			videoView.start();
		}
	}

	
	/**
	 * Takes everything after the last dot and compares it case-insensitively, so "/x/a.GIF" counts
	 * as a GIF; a path with no dot compares the whole path because lastIndexOf returns -1.
	 */
	public final boolean isGifFile()
	{
		String filePath = getIntent().getStringExtra("rs_fp");
		String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
		return ((fileExtension.compareToIgnoreCase("gif")) == 0);
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onResume()
	{
		// Posting defers the resize until after this callback, so the container's width and height
		// are read after layout has had a chance to size it rather than while they may still be
		// zero.
		this.videoView.post(new Runnable()
		{
			@Override
			public void run()
			{
				resizeVideoView(ReportActivity.this);
			}
		});
		super.onResume();
	}

	public static void resizeVideoView(ReportActivity reportActivity)
	{
		// WRAP_CONTENT is kept when fitToScreen is off, so the video shows at its own size.
		int newWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		int newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

		// fit the video inside its container, keeping the aspect ratio
		if (reportActivity.fitToScreen)
		{
			Size containerSize = new Size(reportActivity.videoContainer.getWidth(), reportActivity.videoContainer.getHeight());
			int videoWidth = Integer.parseInt(reportActivity.getIntent().getStringExtra("rs_w"));
			int videoHeight = Integer.parseInt(reportActivity.getIntent().getStringExtra("rs_h"));
			Rect2 adjustedVideoFrame = new Rect2(new Point(0, 0), containerSize);
			// Example: a 1080x1600 container and a 640x480 video give widthRatio 1.6875 and
			// heightRatio about 3.33; the smaller ratio wins, so the else branch scales to
			// 1080x810 with origin y (1600-810)/2 = 395.
			double widthRatio = containerSize.width / (double) videoWidth;
			double heightRatio = containerSize.height / (double) videoHeight;

			// Scaling by the smaller of the two ratios guarantees both sides fit inside the
			// container.
			if (widthRatio > heightRatio)
			{
				adjustedVideoFrame.origin.x = (int) (containerSize.width - (videoWidth * heightRatio)) / 2;
				adjustedVideoFrame.origin.y = 0;
				adjustedVideoFrame.size.width = (int) (videoWidth * heightRatio);
				adjustedVideoFrame.size.height = (int) (videoHeight * heightRatio);
			}
			else
			{
				adjustedVideoFrame.origin.x = 0;
				adjustedVideoFrame.origin.y = (int) (containerSize.height - (videoHeight * widthRatio)) / 2;
				adjustedVideoFrame.size.width = (int) (videoWidth * widthRatio);
				adjustedVideoFrame.size.height = (int) (videoHeight * widthRatio);
			}

			newWidth = adjustedVideoFrame.size.width;
			newHeight = adjustedVideoFrame.size.height;
		}

		ViewGroup.LayoutParams layoutParams = reportActivity.videoView.getLayoutParams();
		layoutParams.width = newWidth;
		layoutParams.height = newHeight;
		reportActivity.videoView.setLayoutParams(layoutParams);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// The action bar's up arrow behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	
	public class ActionHandler
	{
		
		public class SaveImageTask
			extends AsyncTask<Integer, Long, Boolean>
		{
			
			public File sourceFile;
			public File destFile;
			/**
			 * Captured once in the constructor, so the copy step and the scan step agree even if
			 * the file appears mid-task.
			 */
			public boolean destExists = false;
			public final ProgressDialogHelper progressDialog = new ProgressDialogHelper();

			
			public SaveImageTask(File sourceFile, File destFile)
			{
				this.sourceFile = sourceFile;
				this.destFile = destFile;
				this.destExists = destFile.exists();
			}

			
			@Override
			public void onPreExecute()
			{
				progressDialog.createDialog(ReportActivity.this);
				// The bar's maximum is the source length in bytes; the dialog is only shown for
				// files over 20 MB, so a 25 MB copy shows progress while a 5 MB copy runs
				// silently.
				progressDialog.progressBar.setMax((int) sourceFile.length());
				if (sourceFile.length() > 20 * 1024 * 1024)
				{
					progressDialog.showDialog();
				}
			}

			
			@Override
			public Boolean doInBackground(Integer... unused)
			{
				try
				{
					// When the destination already exists the copy is skipped and the method still
					// reports success.
					if (!destExists)
					{
						try (InputStream inStream = new FileInputStream(sourceFile);
							OutputStream outStream = new FileOutputStream(destFile))
						{
							// Copies in 8 KB chunks and publishes the running byte total, which
							// matches the bar's byte-based maximum.
							byte[] buffer = new byte[8192];
							int length;
							long outputLength = 0;
							while ((length = inStream.read(buffer)) != -1)
							{
								outStream.write(buffer, 0, length);
								outputLength += length;
								this.publishProgress(outputLength);
							}
						}
					}
				}
				catch (Exception e)
				{
					// A partial copy is not left behind.
					destFile.delete();
					// A false result produces the failure toast in onPostExecute.
					return false;
				}

				return true;
			}

			
			@Override
			public void onProgressUpdate(Long... progress)
			{
				// The cumulative byte count is narrowed to int to match the bar, as its maximum
				// was.
				progressDialog.progressBar.setProgress(progress[0].intValue());
			}

			
			@Override
			public void onPostExecute(Boolean result)
			{
				progressDialog.hideDialog();

				// let the media scanner pick up the new file
				if (result && !destExists)
				{
					// Only a file this task actually wrote is handed to the media scanner.
					ReportActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
				}

				// show toast
				Toast toast = Toast.makeText(ReportActivity.this, result ? R.string.toast_save_to_gallery_succeeded : R.string.toast_save_to_gallery_failed, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}

	
	public enum MenuAction
	{
		/**
		 * The order the adapter adds these in is the order the menu shows them.
		 */
		SAVE, SCALE, INFO
	}

	public class MenuModel
	{
		public List<MenuAction> items = new ArrayList<>();
	}


	public class MenuAdapter
		extends RecyclerView.Adapter
	{
		
		public MenuModel model = new MenuModel();


		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView)
		{
			// Clearing first keeps a re-attach from duplicating the three entries.
			model.items.clear();
			model.items.add(MenuAction.SAVE);
			model.items.add(MenuAction.SCALE);
			model.items.add(MenuAction.INFO);
		}

		
		@Override
		public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemLayout = LayoutInflater.from(ReportActivity.this).inflate(R.layout.layout_list_menu, parent, false);
			return new MenuViewHolder(itemLayout);
		}

		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			MenuViewHolder viewHolder = (MenuViewHolder) holder;
			int iconResourceId;

			switch (model.items.get(position))
			{
				case SAVE:
					iconResourceId = R.drawable.save;
					break;
				case SCALE:
					// In the fitted state (FIT_CENTER for GIFs, fitToScreen for videos) the icon
					// is scale_fill; otherwise it is scale_fit.
					iconResourceId = (isGifFile() ? (ReportActivity.this.scaleType == ImageView.ScaleType.FIT_CENTER) : fitToScreen) ? R.drawable.scale_fill : R.drawable.scale_fit;
					break;
				case INFO:
					iconResourceId = R.drawable.info;
					break;
				default:
					iconResourceId = 0;
					break;
			}
			viewHolder.iconView.setImageResource(iconResourceId);

			int iconColorId;
			switch (model.items.get(position))
			{
				case SCALE:
					// The highlight tint marks the non-fitted state: CENTER for a GIF or
					// fitToScreen off for a video.
					iconColorId = (isGifFile() ? (ReportActivity.this.scaleType != ImageView.ScaleType.CENTER) : fitToScreen)
							? R.color.editorItem : R.color.editorItemHighlight;
					break;
				default:
					iconColorId = R.color.editorItem;
					break;
			}
			viewHolder.iconView.setColorFilter(getResources().getColor(iconColorId));

			String text;
			switch (model.items.get(position))
			{
				case SAVE:
					text = getString(R.string.report_save);
					break;
				case SCALE:
					if (isGifFile())
					{
						// The label follows the same fitted test as the icon: fitted shows the
						// fill label, otherwise the original-size label.
						text = ReportActivity.this.scaleType != ImageView.ScaleType.FIT_CENTER ?
								getString(R.string.report_scale_original) : getString(R.string.report_scale_fill);
					}
					else
					{
						text = !fitToScreen ? getString(R.string.report_scale_original) : getString(R.string.report_scale_fill);
					}
					break;
				case INFO:
					text = getString(R.string.report_info);
					break;
				default:
					text = null;
					break;
			}
			viewHolder.labelView.setText(text);
		}


		@Override
		public int getItemCount()
		{
			return model.items.size();
		}

	}

	
	public class MenuViewHolder
		extends RecyclerView.ViewHolder
	{
		
		public ImageView iconView;
		public TextView labelView;


		public MenuViewHolder(View itemView)
		{
			super(itemView);
			this.iconView = itemView.findViewById(R.id.imageView);
			this.labelView = itemView.findViewById(R.id.textView);
		}

	}

	
	public class InfoDialogHelper
	{

		public class InfoViewHolder
			extends RecyclerView.ViewHolder
		{
			public TextView titleView;
			public TextView detailView;

			public InfoViewHolder(View itemView)
			{
				super(itemView);
				this.titleView = itemView.findViewById(R.id.titleTextView);
				this.detailView = itemView.findViewById(R.id.detailTextView);
			}
		}

		
		public class InfoAdapter
			extends RecyclerView.Adapter
		{

			@Override
			public int getItemCount()
			{
				// Fixed at four rows, matching cases 0 to 3 in onBindViewHolder; a different count
				// would need the switch changed too.
				return 4;
			}


			@Override
			public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View itemLayout = LayoutInflater.from(ReportActivity.this).inflate(R.layout.layout_list_report_info, parent, false);
				return new InfoViewHolder(itemLayout);
			}


			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
			{
				InfoViewHolder viewHolder = (InfoViewHolder) holder;
				String detailText = null;

				Intent intent = getIntent();
				switch (position)
				{
					case 0:
						viewHolder.titleView.setText(R.string.report_info_filesize);
						{
							long fileSize = Long.parseLong(intent.getStringExtra("rs_fs"));
							// Picks the unit by size: 500 gives "500 bytes", 2048 gives "2 KB" by
							// integer division, and 3145728 gives "3.0 MB".
							detailText = (fileSize < (1024)) ? String.format("%d bytes", fileSize) : (fileSize < (1024 * 1024)) ? String.format("%d KB", fileSize / (1024)) : String.format("%.1f MB", fileSize / (double) (1024 * 1024));
						}
						break;
					case 1:
						viewHolder.titleView.setText(R.string.report_info_duration);
						{
							double duration = Double.parseDouble(intent.getStringExtra("rs_dr"));
							// Rounds to tenths, then splits: 83.46 s becomes 835 tenths, so 5
							// tenths, 83 seconds, 23 seconds and 1 minute, printed as "1:23.5".
							int totalDeciSeconds = (int) Math.round(duration * 10),
									deciSeconds = (totalDeciSeconds % 10),
									totalSeconds = (totalDeciSeconds / 10),
									seconds = (totalSeconds % 60),
									minutes = (totalSeconds / 60);
							detailText = String.format("%d:%02d.%d", minutes, seconds, deciSeconds);
						}
						break;
					case 2:
						viewHolder.titleView.setText(R.string.report_info_resolution);
						// Both dimensions are parsed as integers before formatting, so a
						// non-numeric extra throws here.
						detailText = String.format("%dx%d", Integer.parseInt(intent.getStringExtra("rs_w")), Integer.parseInt(intent.getStringExtra("rs_h")));
						break;
					case 3:
						viewHolder.titleView.setText(R.string.report_info_framecount);
						{
							// The two frame counts are shown as received, without parsing,
							// separated by a slash.
							String encodedFrameCount = intent.getStringExtra("rs_efc");
							String totalFrameCount = intent.getStringExtra("rs_tfc");
							detailText = String.format("%s / %s", encodedFrameCount, totalFrameCount);
						}
						break;
					default:
						return;
				}
				viewHolder.detailView.setText(detailText);
			}
		}

	}

}
