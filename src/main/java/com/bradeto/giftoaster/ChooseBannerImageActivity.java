/*
 * Lets the user pick one image from the device's media store and copies it into the banner
 * directory as the banner image. GalleryAdapter holds a media-store cursor, newest first, and
 * shows one square thumbnail per cursor row plus a full-width footer that reloads the cursor. Each
 * thumbnail is filled by a ThumbnailLoadTask tied to its holder. Tapping a thumbnail toggles a
 * single selection and shows the choose button. That button's SaveImageTask reads the selected row
 * from the same cursor, writes the image and a thumbnail, records the file name in preferences and
 * closes the screen.
 */
package com.bradeto.giftoaster;

import app.gif.ui.LoadingDialog;
import app.graphics.ItemTapListener;

import app.banner.BannerUtil;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChooseBannerImageActivity extends AppCompatActivity {
	public RecyclerView recyclerView;
	/**
	 * Side length of each grid cell: the screen width divided by the column count, so one row of
	 * cells fills the width. The thumbnail loader also passes this value through dpToPx to get its
	 * target size.
	 */
	public int thumbnailSize;
	public GalleryAdapter adapter;
	public TextView chooseText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_banner_image);

		// 액션 바
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		chooseText = (TextView)findViewById(R.id.chooseTextView);

		// 그리드의 썸네일 크기
		thumbnailSize = BannerUtil.getScreenWidth(this) / BannerUtil.getScaleFactor(this);

		// 어댑터 지정
		adapter = new GalleryAdapter();

		// 그리드 레이아웃
		final int spanCount = BannerUtil.getScaleFactor(this);
		// The footer (type 1) takes all spanCount columns so it sits alone on the last row, while
		// thumbnails take one column each. With 4 columns and 10 images, items 0-9 fill rows of 4,
		// 4 and 2, and item 10 cannot fit the remaining 2 columns, so it starts a new full row.
		final GridLayoutManager manager = new GridLayoutManager(this, spanCount);
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int type = adapter.getItemViewType(position);

				switch (type) {
					case 0: {
						return 1;
					}
					case 1: {
						return spanCount;
					}
				}

				return 1;
			}
		});

		// 리사이클러 뷰 지정
		recyclerView.setLayoutManager(manager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// 중첩 스크롤 사용
		recyclerView.setNestedScrollingEnabled(true);

		// 항목 터치 이벤트
		ItemTapListener listener = new ItemTapListener(this, new ItemTapListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				int type = adapter.getItemViewType(position);

				// 썸네일 항목인 경우, 이미지 선택
				if (type == 0) {
					// Only thumbnails can be selected, and the choose button is visible exactly
					// while a selection exists.
					adapter.toggleSelection(position);

					chooseText.setVisibility(adapter.selectedPositions.size() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
		recyclerView.addOnItemTouchListener(listener);

		// 리사이클러 뷰 어댑터 공유
		recyclerView.setAdapter(adapter);



		// 선택한 이미지 저장
		chooseText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving runs off the UI thread; the task shows a loading dialog and leaves the
				// screen when it finishes.
				new SaveImageTask().execute();
			}
		});

		// 광고 뷰 가져오기
		AdView adView = (AdView)findViewById(R.id.adView);

		// 광고를 숨겨야 하는 경우 광고 제거
		if(BannerUtil.isProVersionEnabled(this)) {
			// With the pro version enabled, the ad view is hidden entirely and no ad request is
			// made.
			adView.setVisibility(View.GONE);
		}
		else {
			adView.loadAd(BannerUtil.getAdRequest(this));
		}
	}


	@Override
	public void onDestroy() {
		// Detaching the adapter closes its cursor.
		recyclerView.setAdapter(null);
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 반환값
		boolean result = true;

		switch (item.getItemId()) {
			// 액션 바 뒤로 버튼
			case android.R.id.home: {
				// The action bar's home button acts like Back and consumes the event.
				onBackPressed();

				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);

				break;
			}
		}

		return result;
	}



	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Result of the media-store query. Binding and SaveImageTask share it, and each moves its
		 * position before reading a row.
		 */
		public Cursor cursor;
		public int idColumn;
		public int dataColumn;
		public int orientationColumn;
		/**
		 * Positions of selected thumbnails. toggleSelection clears the list before adding, so it
		 * holds at most one entry.
		 */
		public List<Integer> selectedPositions = new ArrayList<>();

		public GalleryAdapter() {
			reloadCursor();
		}

		@Override
		public int getItemCount() {
			// One extra item for the footer after the last image, so an empty query still shows
			// the footer with a count of zero.
			return cursor.getCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 0 to count-1 are thumbnails (type 0); the final position is the footer
			// (type 1).
			return position < cursor.getCount() ? 0 : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);

			switch (type) {
				case 0: {
					ItemViewHolder itemHolder = (ItemViewHolder) holder;

					// The cursor is shared, so it is moved here, and the id and orientation below
					// are read right away from this row.
					cursor.moveToPosition(position);

					// 크기 설정
					ViewGroup.LayoutParams params = itemHolder.itemLayout.getLayoutParams();
					params.width = thumbnailSize;
					params.height = thumbnailSize;

					itemHolder.itemLayout.setLayoutParams(params);

					// 체크 표시 갱신
					updateCheckMark(itemHolder, position);

					// 이전 로드 태스크가 있다면, 취소
					if (itemHolder.loadTask != null) {
						// A recycled holder may still have a task running for its previous
						// position. A cancelled AsyncTask skips onPostExecute, so the older bitmap
						// never lands in this cell.
						itemHolder.loadTask.cancel(true);
						itemHolder.loadTask = null;
					}

					// 기본 검은색
					itemHolder.imageView.setImageResource(android.R.color.black);

					// 로드 태스크 설정 및 실행
					itemHolder.loadTask = new ThumbnailLoadTask(itemHolder, cursor.getInt(orientationColumn));
					// The media id is the task's parameter; the orientation goes to the
					// constructor and is applied after scaling.
					itemHolder.loadTask.execute(cursor.getString(idColumn));

					break;
				}
				case 1: {
					FooterViewHolder footerHolder = (FooterViewHolder) holder;

					// 갯수 설정
					footerHolder.countText.setText(String.format(getString(R.string.files_fmt), cursor.getCount()));

					// 터치 이벤트
					footerHolder.container.setOnClickListener(new View.OnClickListener() {
						// Reloading also empties the selection, so the choose button is hidden and
						// the list jumps back to the newest image.
						@Override
						public void onClick(View v) {
							// 커서 로드
							reloadCursor();

							// 목록 갱신
							GalleryAdapter.this.notifyDataSetChanged();

							// 스크롤
							recyclerView.scrollToPosition(0);

							// 선택이 해제되었으므로 선택 버튼 숨김
							chooseText.setVisibility(View.INVISIBLE);
						}
					});

					break;
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Type 0 inflates a thumbnail cell; every other type falls through to the footer
			// layout.
			switch (viewType) {
				case 0: {
					View itemView = LayoutInflater.from(ChooseBannerImageActivity.this).inflate(R.layout.layout_list_thumbnail, parent, false);
					return new ItemViewHolder(itemView);
				}
			}

			View footerView = LayoutInflater.from(ChooseBannerImageActivity.this).inflate(R.layout.layout_list_thumbnail_footer, parent, false);
			return new FooterViewHolder(footerView);
		}

		@Override
		public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
			// 커서 반환
			if (cursor != null) {
				// Releases the query once the adapter no longer backs a RecyclerView.
				cursor.close();
			}
		}

		/**
		 * Clears the selection before replacing the cursor, because selected positions refer to
		 * rows of the old query. The query asks only for id, file path and orientation, newest
		 * first. It caches each column index so binding and saving can read rows without looking
		 * names up again.
		 */
		public void reloadCursor() {
			// 선택한 항목 클리어
			selectedPositions.clear();

			// 이전 커서 반환
			if (cursor != null) {
				cursor.close();
			}

			// 커서 생성
			String[] cols = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION
			};

			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					cols, null, null, "date_added DESC");

			// 컬럼 구하기
			idColumn = cursor.getColumnIndex(cols[0]);
			dataColumn = cursor.getColumnIndex(cols[1]);
			orientationColumn = cursor.getColumnIndex(cols[2]);
		}

		/**
		 * Holders that are bound get their check mark updated directly. Positions without a holder
		 * go through notifyItemChanged(position).
		 */
		public final void updateSelected(Integer[] positions) {
			for (int position : positions) {
				// Callers pass only thumbnail positions, so the holder can be cast to
				// ItemViewHolder.
				ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

				if (holder != null) {
					updateCheckMark(holder, position);
				} else {
					notifyItemChanged(position);
				}
			}
		}

		/**
		 * Keeps a single selection. Tapping the selected position clears it. Tapping another
		 * position, e.g. 5 while 3 is selected, copies [3], clears the list, redraws 3 without its
		 * mark, then adds 5 and draws its mark.
		 */
		private void toggleSelection(int position) {
			// 선택되었다면
			if (selectedPositions.indexOf(position) > -1) {
				selectedPositions.clear();

				updateSelected(new Integer[]{position});
			} else {
				// The copy is taken before clearing, because updateSelected decides each mark by
				// reading selectedPositions.
				Integer[] prevPositions = selectedPositions.subList(0, selectedPositions.size()).toArray(new Integer[0]);

				selectedPositions.clear();

				updateSelected(prevPositions);

				selectedPositions.add(position);

				updateSelected(new Integer[]{position});
			}
		}

		public final void updateCheckMark(ItemViewHolder holder, int position) {
			// indexOf boxes the int and compares by value, so any position present in the list
			// shows its mark.
			int index = selectedPositions.indexOf(position);
			holder.checkMark.setVisibility(index > -1 ? View.VISIBLE : View.INVISIBLE);
		}
	}


	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public View itemLayout;
		public ImageView imageView;
		public View checkMark;
		public ThumbnailLoadTask loadTask;

		public ItemViewHolder(View itemView) {
			super(itemView);

			itemLayout = itemView.findViewById(R.id.itemLayout);
			imageView = (ImageView) itemView.findViewById(R.id.imageView);
			checkMark = itemView.findViewById(R.id.checkMarkView);
		}
	}


	public class FooterViewHolder extends RecyclerView.ViewHolder {
		public TextView countText;
		public View container;

		public FooterViewHolder(View v) {
			super(v);
			container = v.findViewById(R.id.refreshLayout);
			countText = (TextView) v.findViewById(R.id.fileCountTextView);
		}
	}


	public class ThumbnailLoadTask extends AsyncTask {
		public ItemViewHolder itemHolder;
		/**
		 * Orientation in degrees from the media store. It is applied on the UI thread in
		 * onPostExecute, after the bitmap has been scaled.
		 */
		public int rotation;

		public ThumbnailLoadTask(ItemViewHolder holder, int rotation) {
			itemHolder = holder;
			this.rotation = rotation;
		}

		@Override
		public Object doInBackground(Object[] params) {
			Bitmap thumbnail = null;

			// A task cancelled before it starts returns null without fetching anything.
			if (!isCancelled()) {
				thumbnail = BannerUtil.getMediaThumbnail(getApplicationContext(), (String) params[0]);
				if (thumbnail != null) {
					int screenThumbnailSize = BannerUtil.dpToPx(ChooseBannerImageActivity.this, thumbnailSize);

					int width = thumbnail.getWidth();
					int height = thumbnail.getHeight();
					// Scales so the area matches a square of screenThumbnailSize pixels while
					// keeping the aspect ratio. For a 300-pixel target and a 600x400 thumbnail,
					// factor = sqrt(90000 / 240000) ≈ 0.61, giving about 367x245. A factor of 1 or
					// more leaves the bitmap unchanged, so thumbnails are only ever shrunk.
					int area = width * height;

					// 스크린에 맞는 크기 구하기
					double factor = Math.sqrt((double) (screenThumbnailSize * screenThumbnailSize) / (double) (area));

					// 썸네일 크기 변경
					if (factor < 1.0) {
						thumbnail = BannerUtil.scaleBitmapByFactor(thumbnail, factor);
					}
				}
			}

			return thumbnail;
		}

		@Override
		public void onPostExecute(Object result) {
			Bitmap thumbnail = (Bitmap) result;

			// 회전 적용
			if (thumbnail != null && rotation != 0) {
				thumbnail = BannerUtil.rotateBitmap(thumbnail, rotation);
			}

			// A null result clears the cell, replacing the black placeholder.
			itemHolder.imageView.setImageBitmap(thumbnail);
		}
	}


	public class SaveImageTask extends AsyncTask {
		public final LoadingDialog progressDialog = new LoadingDialog();

		@Override
		public void onPreExecute() {
			// The dialog is created and shown on the UI thread before the background work starts.
			progressDialog.createDialog(ChooseBannerImageActivity.this);
			progressDialog.showDialog();
		}

		@Override
		public Object doInBackground(Object[] objects) {
			// Only the first selected position is saved. It must come from the current cursor;
			// reloadCursor clears the selection whenever it replaces the cursor.
			boolean result = false;

			// 인덱스 선택
			adapter.cursor.moveToPosition(adapter.selectedPositions.get(0));

			// 원본 정보
			String originId = adapter.cursor.getString(adapter.idColumn);
			String originPath = adapter.cursor.getString(adapter.dataColumn);
			int originRotation = adapter.cursor.getInt(adapter.orientationColumn);

			// 저장 파일명
			int dotIndex = originPath.lastIndexOf(".");
			// The saved name keeps the source extension: a source path ending in photo.png gives
			// image.png.
			String extName = originPath.substring(dotIndex + 1);
			String filename = String.format("image.%s", extName);

			// 저장 경로
			File directory = BannerUtil.getBannerDirectory(getApplicationContext());
			// The banner directory is made ready before any file in it is deleted or written.
			BannerUtil.ensureDirectory(directory);

			File originFile = new File(originPath);
			File saveFile = new File(directory, filename);
			File thumbnailFile = new File(directory, "thumbnail.jpg");

			// 이미지 저장
			try {
				// 이전에 저장한 이미지 파일이 있다면 삭제
				String lastFilename = BannerUtil.getImageFilename(getApplicationContext());

				// The previously recorded banner file is removed even when its name differs from
				// the new one, so an image saved under another extension does not linger.
				if (lastFilename != null && lastFilename.length() > 0) {
					File lastFile = new File(directory, lastFilename);

					if (lastFile.exists()) {
						lastFile.delete();
					}
					// Until the new image is saved, no stored name points at the deleted file.
					BannerUtil.putStringPref(getApplicationContext(), "ib_filename", "");
				}

				// 파일이 있다면 삭제
				if (saveFile.exists()) {
					// Both fixed output names are cleared first, so a failed write leaves no stale
					// image or thumbnail behind.
					saveFile.delete();
				}

				// 썸네일 파일이 있다면 삭제
				if (thumbnailFile.exists()) {
					thumbnailFile.delete();
				}

				// 회전 되었는 지 여부에 따라
				if (originRotation != 0) {
					// A rotated source is decoded, turned upright and re-encoded as JPEG at
					// quality 95, so the saved pixels no longer depend on an orientation tag.
					Bitmap bitmap = BitmapFactory.decodeFile(originFile.getAbsolutePath());

					if (bitmap != null) {
						// 회전
						bitmap = BannerUtil.rotateBitmap(bitmap, originRotation);

						// 이미지 압축
						FileOutputStream stream = new FileOutputStream(saveFile);
						result = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
						stream.close();
					}
				} else {
					try {
						// An unrotated source is copied byte for byte in 8 KB chunks, keeping its
						// original encoding.
						InputStream in = new FileInputStream(originFile);
						boolean copied = true;

						try (OutputStream out = new FileOutputStream(saveFile)) {
							byte[] buf = new byte[8192];
							int len;

							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
						} catch (Exception e) {
							// A failed write marks the copy as failed, which skips the thumbnail
							// and the preference update below.
							copied = false;
						}

						in.close();

						result = copied;
					} catch (Exception e) {
					}
				}

				// The thumbnail and the ib_filename preference are written only after the image
				// itself was written, so a failed save never records the new name.
				if (result) {
					// 썸네일 생성
					Bitmap thumbnail = BannerUtil.getMediaThumbnail(getApplicationContext(), originId);

					// With no thumbnail, the image is still recorded.
					if (thumbnail != null) {
						// 회전
						if (originRotation != 0) {
							thumbnail = BannerUtil.rotateBitmap(thumbnail, originRotation);
						}

						FileOutputStream thumbnailStream = new FileOutputStream(thumbnailFile);
						// The thumbnail gets the same rotation as the image and is written as JPEG
						// at quality 90 to thumbnail.jpg.
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
						thumbnailStream.close();
					}

					// 파일명 기입
					BannerUtil.putStringPref(getApplicationContext(), "ib_filename", filename);
				}
			} catch (Exception e) {
			}

			return true;
		}

		@Override
		public void onPostExecute(Object result) {
			progressDialog.hideDialog();

			// Whether or not saving succeeded, the dialog closes and the screen returns to the
			// previous one.
			onBackPressed();
		}
	}
}
