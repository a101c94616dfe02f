/*
 * Edits a frame selection handed over through a static field. onCreate copies pendingFrames and
 * builds one boolean per source frame, and taps flip them through toggleFrame. FrameAdapter draws
 * a square cell per frame, and each bind starts a FrameLoadTask that renders the thumbnail off the
 * main thread and places it when done. The selection is written back only in onBackPressed, which
 * the up arrow also calls.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;
import app.frame.impl.IndexedFrames;
import app.graphics.ItemTapListener;
import app.graphics.ScaleMode;
import app.graphics.Size;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows every frame of the source of the IndexedFrames in pendingFrames as a square grid, checked
 * where its index is in pendingFrames.indices. Taps toggle a frame, but the last checked one
 * stays. Leaving writes the checked indices back to pendingFrames.indices in ascending order and
 * sets RESULT_OK.
 */
public class SelectFramesActivity extends AppCompatActivity {
	/**
	 * Handed over by EditActivity before it starts this screen for request 1. EditActivity clears
	 * it again in onActivityResult.
	 */
	public static IndexedFrames pendingFrames;

	// pendingFrames as handed over; the loads keep reading it after EditActivity has cleared it
	public IndexedFrames frames;
	public RecyclerView recyclerView;
	public FrameAdapter adapter;
	// Cell size in pixels
	public int thumbSize;
	// One flag per frame of the source
	public boolean[] checked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_frames);
		setTitle(R.string.select_frames_title);

		// Up arrow in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Check the frames the editor currently uses
		frames = pendingFrames;
		checked = new boolean[frames.frames.getFrameCount()];
		// An index outside 0 to frameCount-1 throws ArrayIndexOutOfBoundsException; duplicate
		// indexes just set the same flag.
		for (int index : frames.indices) {
			checked[index] = true;
		}

		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		// As many columns as GIFToPhotoActivity, with square cells filling the width
		int nColumn = BannerUtil.getScaleFactor(this);
		// Integer division. For example, a 1080-pixel width with 4 columns gives 270-pixel cells,
		// and any remainder is left over.
		thumbSize = BannerUtil.getScreenWidth(this) / nColumn;

		adapter = new FrameAdapter();
		recyclerView.setLayoutManager(new GridLayoutManager(this, nColumn));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setNestedScrollingEnabled(true);
		recyclerView.addOnItemTouchListener(new ItemTapListener(this, new ItemTapListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The position is the adapter position, which equals the frame index.
				toggleFrame(position);
			}
		}));
		recyclerView.setAdapter(adapter);
	}


	@Override
	public void onBackPressed() {
		// Write the checked indices back in ascending order
		List<Integer> indices = new ArrayList<>();
		// Scanning the flags in order yields ascending indexes without duplicates, whatever order
		// they arrived in.
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				indices.add(i);
			}
		}
		// Stored on the handed-over object itself; the result carries no Intent data.
		frames.indices = indices.toArray(new Integer[0]);

		// Set before super.onBackPressed finishes the activity, so RESULT_OK is what the caller
		// receives.
		setResult(RESULT_OK);
		super.onBackPressed();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action bar up arrow
		if (item.getItemId() == android.R.id.home) {
			// Goes through onBackPressed so the up arrow also writes the selection back.
			onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Unchecking is refused when the frame is the only checked one, so the editor always keeps at
	 * least one frame.
	 */
	public final void toggleFrame(int position) {
		// Checking a frame is always allowed; only unchecking needs the count.
		if (checked[position]) {
			int nChecked = 0;
			for (boolean flag : checked) {
				if (flag) {
					nChecked++;
				}
			}

			// This frame is checked, so the count is at least 1, and exactly 1 means it is the
			// last.
			if (nChecked == 1) {
				Toast toast = Toast.makeText(this, R.string.toast_select_frames_at_least_one, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				return;
			}
		}

		checked[position] = !checked[position];

		// Only the check mark is rebound; the loaded image stays as it is.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
		// The holder is null when the cell is off screen. notifyItemChanged then rebinds it fully,
		// which also restarts its image load.
		if (holder != null) {
			adapter.bindCheckMark((FrameViewHolder)holder, position);
		} else {
			adapter.notifyItemChanged(position);
		}
	}


	public class FrameViewHolder extends RecyclerView.ViewHolder {
		public FrameLoadTask loadTask;
		public View itemLayout;
		public ImageView imageView;
		public TextView indexText;
		public View checkMark;

		public FrameViewHolder(View itemView) {
			super(itemView);

			itemLayout = itemView.findViewById(R.id.itemLayout);
			imageView = (ImageView)itemView.findViewById(R.id.imageView);
			indexText = (TextView)itemView.findViewById(R.id.indexTextView);
			checkMark = itemView.findViewById(R.id.checkMarkView);
		}
	}


	public class FrameAdapter extends RecyclerView.Adapter<FrameViewHolder> {
		@Override
		public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(SelectFramesActivity.this).inflate(R.layout.layout_list_frame, parent, false);
			return new FrameViewHolder(view);
		}

		@Override
		public void onBindViewHolder(FrameViewHolder holder, int position) {
			// Square cell of thumbSize
			ViewGroup.LayoutParams layoutParams = holder.itemLayout.getLayoutParams();
			// Both sides are thumbSize, which gives square cells.
			layoutParams.width = layoutParams.height = thumbSize;
			holder.itemLayout.setLayoutParams(layoutParams);

			// Labels are 1-based
			holder.indexText.setText(String.valueOf(position + 1));
			bindCheckMark(holder, position);

			// A recycled holder drops its older load, which would otherwise show the wrong frame
			if (holder.loadTask != null) {
				// A cancelled AsyncTask never reaches onPostExecute, so the old bitmap cannot land
				// in this reused holder.
				holder.loadTask.cancel(true);
				holder.loadTask = null;
			}
			// The black placeholder shows until the new load finishes, or stays if the load
			// returns null.
			holder.imageView.setImageResource(android.R.color.black);
			(holder.loadTask = new FrameLoadTask(holder)).execute(position);
		}

		@Override
		public int getItemCount() {
			// One cell per source frame, checked or not.
			return checked.length;
		}

		public final void bindCheckMark(FrameViewHolder holder, int position) {
			// INVISIBLE keeps the mark's layout space, so cells do not shift when toggled.
			holder.checkMark.setVisibility(checked[position] ? View.VISIBLE : View.INVISIBLE);
		}
	}


	/**
	 * execute() runs these one at a time on AsyncTask's shared serial executor, so queued loads
	 * wait behind earlier ones. This is why a load checks cancellation and finishing before it
	 * renders.
	 */
	public class FrameLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
		public FrameViewHolder holder;

		public FrameLoadTask(FrameViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public Bitmap doInBackground(Integer... indices) {
			// Loads still queued after leaving are skipped, so they do not read the source while the
			// editor uses it again.
			if (isCancelled() || isFinishing()) {
				return null;
			}
			// Reads the activity's own frames, not pendingFrames, and renders at cell size with
			// aspect fill.
			return frames.frames.renderFrame(indices[0], new Size(thumbSize, thumbSize), ScaleMode.aspectFill);
		}

		@Override
		public void onPostExecute(Bitmap result) {
			// A null result leaves the black placeholder in place
			if (result != null) {
				// onPostExecute runs on the main thread, so setting the view here is allowed.
				holder.imageView.setImageBitmap(result);
			}
		}
	}
}
