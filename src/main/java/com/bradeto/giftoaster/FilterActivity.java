/*
 * Shows an image passed as encoded bytes in the "jba" intent extra, with the stored filter mode
 * applied, above a horizontal strip of filter previews. LoadFiltersTask decodes the image once and
 * fills the shared FilterState with mode numbers 0 to 20 and one small preview per mode. It then
 * sets the ready flag and filters the full image. Tapping a preview stores its mode under
 * "filter_mode" and starts ApplyFilterTask, which redraws the large image from the original bytes.
 * It also refreshes the list so the check marks are recomputed.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;
import app.gif.ui.LoadingDialog;
import app.graphics.ItemTapListener;
import app.graphics.ScaleMode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends AppCompatActivity {
	/**
	 * Shared state: LoadFiltersTask fills it off the UI thread, and the adapter reads it while
	 * binding.
	 */
	public final FilterState state = new FilterState();
	public ImageView imageView;
	public RecyclerView recyclerView;
	public FilterAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		// 액션 바
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		imageView = (ImageView)findViewById(R.id.imageView);
		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		// 어댑터 지정
		adapter = new FilterAdapter();

		// 리사이클러 뷰 지정
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// 중첩 스크롤 사용
		recyclerView.setNestedScrollingEnabled(true);

		// 항목 터치 이벤트
		ItemTapListener listener = new ItemTapListener(this, new ItemTapListener.OnItemClickListener() {
			// Each tap stores the mode at that position, then redraws the large image and rebinds
			// every row. Positions map one to one onto state.filterModes.
			@Override
			public void onItemClick(View view, int position) {
				// 필터 모드 저장
				BannerUtil.putIntPref(FilterActivity.this, "filter_mode", state.filterModes.get(position));

				// 이미지 업데이트
				new ApplyFilterTask().execute();

				// 목록 갱신
				adapter.notifyDataSetChanged();
			}
		});
		recyclerView.addOnItemTouchListener(listener);

		// 리사이클러 뷰 어댑터 공유
		recyclerView.setAdapter(adapter);

		// 광고 뷰 가져오기
		AdView adView = (AdView)findViewById(R.id.adView);

		// 광고를 숨겨야 하는 경우 광고 제거
		if(BannerUtil.isProVersionEnabled(this)) {
			adView.setVisibility(View.GONE);
		}
		else {
			adView.loadAd(BannerUtil.getAdRequest(this));
		}

		// 필터 로드 태스크
		new LoadFiltersTask().execute();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 반환값
		boolean result = true;

		switch (item.getItemId()) {
			// 액션 바 뒤로 버튼
			case android.R.id.home: {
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


	public class FilterAdapter extends RecyclerView.Adapter {
		public FilterAdapter() {
			super();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(FilterActivity.this).inflate(R.layout.layout_list_filter, parent, false);
			return new FilterViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Thumbnails and modes share indexes, because LoadFiltersTask builds one preview per
			// mode in list order.
			FilterViewHolder itemHolder = (FilterViewHolder)holder;

			// 썸네일 지정
			itemHolder.thumbnail.setImageBitmap(state.thumbnails.get(position));

			// 텍스트, 체크 지정
			int mode = state.filterModes.get(position);
			String modeName;

			// Mode 0 uses a localized string and modes 1 to 20 use fixed names. Any other value
			// gets a null label.
			switch (mode) {
				case 0:
					modeName = getString(R.string.original);
					break;
				case 1:
					modeName = "Grayscale";
					break;
				case 2:
					modeName = "Sepia";
					break;
				case 3:
					modeName = "Invert";
					break;
				case 4:
					modeName = "1977";
					break;
				case 5:
					modeName = "Amaro";
					break;
				case 6:
					modeName = "Brannan";
					break;
				case 7:
					modeName = "Earlybird";
					break;
				case 8:
					modeName = "Hefe";
					break;
				case 9:
					modeName = "Hudson";
					break;
				case 10:
					modeName = "Inkwell";
					break;
				case 11:
					modeName = "Lomo";
					break;
				case 12:
					modeName = "LordKelvin";
					break;
				case 13:
					modeName = "Nashville";
					break;
				case 14:
					modeName = "Rise";
					break;
				case 15:
					modeName = "Sierra";
					break;
				case 16:
					modeName = "Sutro";
					break;
				case 17:
					modeName = "Toaster";
					break;
				case 18:
					modeName = "Valencia";
					break;
				case 19:
					modeName = "Walden";
					break;
				case 20:
					modeName = "XproII";
					break;
				default:
					modeName = null;
					break;
			}

			itemHolder.label.setText(modeName);
			// Only the mode returned by BannerUtil.getFilterMode gets a check mark.
			itemHolder.checkMark.setVisibility((mode == BannerUtil.getFilterMode(FilterActivity.this)) ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public int getItemCount() {
			// Zero items until ready, so onBindViewHolder() never indexes lists that are still being
			// filled.
			return state.ready ? state.filterModes.size() : 0;
		}
	}


	public class FilterViewHolder extends RecyclerView.ViewHolder {
		public ImageView thumbnail;
		public TextView label;
		public View checkMark;

		public FilterViewHolder(View v) {
			super(v);

			thumbnail = (ImageView)v.findViewById(R.id.imageView);
			label = (TextView)v.findViewById(R.id.textView);
			checkMark = v.findViewById(R.id.checkMarkView);
		}
	}


	/**
	 * ready becomes true only after both lists are filled. filterModes.get(i) is the mode whose
	 * preview is thumbnails.get(i).
	 */
	public class FilterState {
		public boolean ready = false;
		public List<Integer> filterModes = new ArrayList<>();
		public List<Bitmap> thumbnails = new ArrayList<>();

		public FilterState() {
		}
	}


	public class ApplyFilterTask extends AsyncTask {
		public final LoadingDialog progressDialog = new LoadingDialog();

		@Override
		public void onPreExecute() {
			progressDialog.createDialog(FilterActivity.this);
			progressDialog.showDialog();
		}

		@Override
		public Object doInBackground(Object[] objects) {
			Bitmap bitmap = null;

			// Without the "jba" extra nothing is decoded, and onPostExecute clears the image view
			// with null.
			if(getIntent().hasExtra("jba")) {
				byte[] bitmapBytes = getIntent().getByteArrayExtra("jba");
				// Each application starts from freshly decoded original bytes, so a newly chosen
				// filter replaces the old one instead of stacking on it.
				bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

				// 필터 적용
				bitmap = BannerUtil.applyFilter(FilterActivity.this, BannerUtil.getFilterMode(FilterActivity.this), bitmap);
			}

			return bitmap;
		}

		@Override
		public void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap)result;

			progressDialog.hideDialog();

			// 이미지 지정
			imageView.setImageBitmap(bitmap);
		}
	}


	public class LoadFiltersTask extends AsyncTask {
		public final LoadingDialog progressDialog = new LoadingDialog();

		@Override
		public void onPreExecute() {
			progressDialog.createDialog(FilterActivity.this);
			progressDialog.showDialog();
		}

		@Override
		public Object doInBackground(Object[] objects) {
			Bitmap bitmap = null;

			if(getIntent().hasExtra("jba")) {
				byte[] bitmapBytes = getIntent().getByteArrayExtra("jba");
				// Previews come from one 90x90 aspect-fill copy of the image, so all 21 filter
				// passes run on a small bitmap.
				bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

				// 썸네일 생성을 위한 이미지 크기 조절
				Bitmap originBitmap = BannerUtil.resizeBitmap(bitmap, 90, 90, ScaleMode.aspectFill);

				// 필터 모드
				state.filterModes.clear();
				// Mode numbers 0 to 20 in order; the adapter's label switch covers exactly these
				// values.
				state.filterModes.add(0);
				state.filterModes.add(1);
				state.filterModes.add(2);
				state.filterModes.add(3);
				state.filterModes.add(4);
				state.filterModes.add(5);
				state.filterModes.add(6);
				state.filterModes.add(7);
				state.filterModes.add(8);
				state.filterModes.add(9);
				state.filterModes.add(10);
				state.filterModes.add(11);
				state.filterModes.add(12);
				state.filterModes.add(13);
				state.filterModes.add(14);
				state.filterModes.add(15);
				state.filterModes.add(16);
				state.filterModes.add(17);
				state.filterModes.add(18);
				state.filterModes.add(19);
				state.filterModes.add(20);

				// 이미지 리스트 생성
				state.thumbnails.clear();

				// One preview per mode, appended in the same order as filterModes.
				for(int filterMode : state.filterModes) {
					state.thumbnails.add(BannerUtil.applyFilter(FilterActivity.this, filterMode, originBitmap));
				}

				// Set before the full-size filter pass, so both lists are complete by the time
				// onPostExecute refreshes the adapter.
				state.ready = true;

				// 필터 적용
				bitmap = BannerUtil.applyFilter(FilterActivity.this, BannerUtil.getFilterMode(FilterActivity.this), bitmap);
			}

			return bitmap;
		}

		@Override
		public void onPostExecute(Object result) {
			// After this refresh the adapter sees ready and binds one row per mode.
			Bitmap bitmap = (Bitmap)result;

			progressDialog.hideDialog();

			// 이미지 지정
			imageView.setImageBitmap(bitmap);

			// 목록 갱신
			adapter.notifyDataSetChanged();
		}
	}
}
