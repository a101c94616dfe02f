/*
 * Shows burst photo series from the device image library as a selectable grid and hands the chosen
 * series to EditActivity. ThumbnailAdapter queries MediaStore on each load and groups
 * consecutively numbered burst files into BurstGroup objects. It binds one cell per group plus a
 * trailing footer with a count and a refresh control. Taps toggle groups into an ordered selection
 * whose badge numbers follow tap order, and the selection count goes to the observer through
 * updateSelectionState. onViewClicked, called by the host, joins the selected groups' paths and
 * frame intervals into the EditActivity intent, while each cell's image comes from a
 * ThumbnailLoader task.
 */
package app.gif.ui;

import app.banner.BannerUtil;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.graphics.ItemTapListener;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.MainActivity;
import com.bradeto.giftoaster.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host activity gives it an observer through setObserver and forwards view clicks to
 * onViewClicked.
 */
public class ThumbnailFragment extends Fragment implements MainActivity.SelectionHost {

    public RecyclerView recyclerView;
    public ThumbnailAdapter adapter;
    public MainActivity.SelectionObserver listener;
    /**
     * Cell edge length, also used by ThumbnailLoader as its input to dpToPx.
     */
    public int thumbnailSize;

    // MARK:- Fragment Lifecycle Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Screen width split by the scale factor, which is also the column count, so the cells
        // tile a row: 1080 / 3 gives 360.
        thumbnailSize = BannerUtil.getScreenWidth(getActivity()) / BannerUtil.getScaleFactor(getActivity());
        adapter = new ThumbnailAdapter();

        final int spanCount = BannerUtil.getScaleFactor(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // the footer spans a whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == ThumbnailAdapter.TYPE_FOOTER ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(true);

        // Taps on the footer are ignored here; only thumbnail positions change the selection.
        ItemTapListener tapListener = new ItemTapListener(getActivity(), new ItemTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                ThumbnailAdapter thumbnails = adapter;
                if (thumbnails.getItemViewType(position) == ThumbnailAdapter.TYPE_THUMBNAIL) {
                    // toggle the group; the badges from the removed one onwards are renumbered
                    int indexInSelection = thumbnails.selected.indexOf(position);
                    if (indexInSelection > -1) {
                        List<Integer> selected = thumbnails.selected;
                        // The tail is copied before removal, so it still holds the removed
                        // position, whose badge is then hidden: with selected [4, 1, 7], tapping 1
                        // gives shifted [1, 7], selected [4, 7] and badge 2 on position 7.
                        Integer[] shifted = selected.subList(indexInSelection, selected.size()).toArray(new Integer[0]);
                        // indexInSelection is an int, so List.remove(int) drops the entry by
                        // index, not by Integer value.
                        thumbnails.selected.remove(indexInSelection);
                        thumbnails.updateSelection(shifted);
                    } else {
                        // Appending makes the new badge number equal to the selection size.
                        thumbnails.selected.add(position);
                        thumbnails.updateSelection(new Integer[]{position});
                    }
                    updateSelectionState();
                }
            }
        });
        recyclerView.addOnItemTouchListener(tapListener);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter closes its cursor. With no adapter, updateSelectionState reports
        // zero and setUserVisibleHint skips the refresh.
        recyclerView.setAdapter(null);
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The count is reported only when the page becomes visible, but the cells are rebound on
        // every visibility change once an adapter exists.
        if (isVisibleToUser) {
            updateSelectionState();
        }

        // refresh thumbnails
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    // MARK:- SelectionHost Overrides

    @Override
    public void setObserver(MainActivity.SelectionObserver observer) {
        listener = observer;
    }

    // MARK:- Selection Actions

    @Override
    public void onViewClicked(View view) {
        // launch EditActivity with the frames of the selected groups
        if (adapter.selected.size() > 0) {
            Intent intent = new Intent(getActivity(), EditActivity.class);
            intent.putExtra("ed_st", 3);
            intent.putExtra("ed_rt", 1);

            // Paths and intervals are both collected in tap order, so ed_sl and ed_dr line up
            // entry by entry; after padding in loadGroups, each stored group has as many intervals
            // as paths.
            List<String> paths = new ArrayList<>();
            for (int group : adapter.selected) {
                paths.addAll(Arrays.asList(adapter.groups[group].paths.toArray(new String[0])));
            }
            intent.putExtra("ed_sl", paths.toArray(new String[0]));

            List<Integer> intervals = new ArrayList<>();
            for (int group : adapter.selected) {
                intervals.addAll(Arrays.asList(adapter.groups[group].intervals.toArray(new Integer[0])));
            }
            Integer[] boxedIntervals = intervals.toArray(new Integer[0]);
            int[] durations;
            if (boxedIntervals == null) {
                durations = new int[0];
            } else {
                durations = new int[boxedIntervals.length];
                for (int i = 0; i < boxedIntervals.length; i++) {
                    durations[i] = boxedIntervals[i];
                }
            }
            intent.putExtra("ed_dr", durations);
            startActivity(intent);
        }
    }

    // MARK:- Fragment Object Interaction

    public final void updateSelectionState() {
        // The observer must also implement MainActivity.CountTextUpdater or the cast throws; with
        // no observer set, nothing is reported.
        if (listener != null) {
            if (adapter == null) {
                ((MainActivity.CountTextUpdater) listener).onCountChanged(false, 0);
            } else {
                int count = adapter.selected.size();
                ((MainActivity.CountTextUpdater) listener).onCountChanged(count > 0, count);
            }
        }
    }

    // MARK:- Custom Objects

    public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Burst groups, newest first after loadGroups reverses them; a group's array index is also
         * its adapter position.
         */
        public BurstGroup[] groups;
        /**
         * Selected group positions in tap order; a badge shows the list index plus one.
         */
        public List<Integer> selected = new ArrayList<>();
        /**
         * One cursor is shared by every bind, and the indices in BurstGroup are positions in it,
         * so it stays open until the adapter is detached or reloaded.
         */
        public Cursor cursor;
        public int idColumn;
        public int dataColumn;
        public int orientationColumn;
        public int dateTakenColumn;

        /**
         * Positions below groups.length are thumbnails and position groups.length is the footer,
         * so with 5 groups the footer sits at 5.
         */
        @Override
        public int getItemViewType(int position) { return position < groups.length ? TYPE_THUMBNAIL : TYPE_FOOTER; }
        private static final int TYPE_THUMBNAIL = 0;
        private static final int TYPE_FOOTER = 1;

        public ThumbnailAdapter() {
            loadGroups();
        }

        @Override
        public int getItemCount() {
            // One extra item for the footer; a fragment that is not added reports no items.
            return ThumbnailFragment.this.isAdded() ? groups.length + 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_THUMBNAIL:
                    View item = LayoutInflater.from(ThumbnailFragment.this.getActivity()).inflate(R.layout.layout_list_thumbnail, parent, false);
                    return new ThumbnailViewHolder(item);
                default:
                    View footer = LayoutInflater.from(ThumbnailFragment.this.getActivity()).inflate(R.layout.layout_list_thumbnail_footer, parent, false);
                    return new FooterViewHolder(footer);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_THUMBNAIL:
                    ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;

                    BurstGroup group = groups[position];
                    // The first file of the group supplies the cell's image and orientation;
                    // groups kept by loadGroups always have at least two files.
                    int index = group.indices.size() > 0 ? group.indices.get(0) : -1;
                    cursor.moveToPosition(index);

                    ViewGroup.LayoutParams params = thumbnailViewHolder.itemLayout.getLayoutParams();
                    // Cells are forced square at thumbnailSize.
                    params.height = params.width = thumbnailSize;
                    thumbnailViewHolder.itemLayout.setLayoutParams(params);
                    updateBadge(thumbnailViewHolder, position);
                    thumbnailViewHolder.burstTag.setVisibility(View.VISIBLE);
                    thumbnailViewHolder.burstTag.setText(String.valueOf(groups[position].count));

                    // A rebound holder's earlier load is cancelled; a cancelled AsyncTask skips
                    // onPostExecute, so an old image cannot land on this cell.
                    if (thumbnailViewHolder.loader != null) {
                        thumbnailViewHolder.loader.cancel(true);
                        thumbnailViewHolder.loader = null;
                    }
                    // Black fill until the new load finishes.
                    thumbnailViewHolder.imageView.setImageResource(android.R.color.black);

                    // Both values are read now because the shared cursor moves with the next bind.
                    // The orientation column is what goes into rotation.
                    thumbnailViewHolder.loader = new ThumbnailLoader(thumbnailViewHolder, cursor.getInt(orientationColumn));
                    thumbnailViewHolder.loader.execute(cursor.getString(idColumn));

                    break;
                default:
                    FooterViewHolder footerHolder = (FooterViewHolder) holder;
                    // Shows the number of groups, not the number of files.
                    footerHolder.countText.setText(String.format(ThumbnailFragment.this.getString(R.string.files_fmt), groups.length));
                    footerHolder.refreshView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reloading clears the selection, so the scroll to the top and the
                            // count report follow the new data.
                            loadGroups();
                            notifyDataSetChanged();
                            recyclerView.scrollToPosition(0);
                            updateSelectionState();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (cursor != null) {
                cursor.close();
            }
        }

        // MARK:- Adapter Object Interaction

        public final void updateBadge(ThumbnailViewHolder viewHolder, int position) {
            // A position outside the selection gives index -1, which hides the badge; its text is
            // set to 0 but is not seen.
            int indexInSelection = selected.indexOf(position);
            viewHolder.selectedBadge.setText(String.valueOf(indexInSelection + 1));
            viewHolder.selectedBadge.setVisibility(indexInSelection > -1 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Refreshes the badge of each given position; callers pass every position whose number or
         * visibility may have changed.
         */
        public final void updateSelection(Integer[] items) {
            for (int item : items) {
                // When no holder is returned, the position is passed to notifyItemChanged instead
                // of being updated in place.
                ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) recyclerView.findViewHolderForAdapterPosition(item);
                if (viewHolder != null) {
                    updateBadge(viewHolder, item);
                } else {
                    notifyItemChanged(item);
                }
            }
        }

        public void loadGroups() {
            // The selection is cleared because stored positions refer to the previous group array,
            // and the old cursor is closed before the new query replaces it.
            selected.clear();
            if (cursor != null) {
                cursor.close();
            }

            String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATE_TAKEN };

            // Rows come oldest first, so a burst's sequence numbers are read in rising order.
            String orderBy = MediaStore.Images.Media.DATE_ADDED + " ASC";
            cursor = ThumbnailFragment.this.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
            idColumn = cursor.getColumnIndex(projection[0]);
            dataColumn = cursor.getColumnIndex(projection[1]);
            orientationColumn = cursor.getColumnIndex(projection[2]);
            dateTakenColumn = cursor.getColumnIndex(projection[3]);

            int fileId = -1;
            List<BurstGroup> groups = new ArrayList<>();
            BurstGroup candidate = new BurstGroup();
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                int dateTaken = cursor.getInt(dateTakenColumn);
                int index = cursor.getPosition();

                // a burst file name is 19 characters long and ends with a 3-digit sequence number
                String id = BannerUtil.getFileNameWithoutExtension(path);
                // Names failing any check get fileId -1 and are ignored without ending the current
                // run; a suffix of 002 gives 2.
                if (id.length() == 19) {
                    String subString = id.substring(id.lastIndexOf("_") + 1);
                    if (subString.length() == 3) {
                        try {
                            fileId = Integer.parseInt(subString);
                        } catch (Exception e) {
                            fileId = -1;
                        }
                    } else {
                        fileId = -1;
                    }
                } else {
                    fileId = -1;
                }

                if (fileId > -1) {
                    // A number that does not follow the previous one ends the run; the finished
                    // candidate is kept only if it has two or more files.
                    if (candidate.lastIndex + 1 != fileId) {
                        if (candidate.count > 1) {
                            // The last interval is repeated so intervals match paths in count: 3
                            // paths with intervals [100, 120] become [100, 120, 120].
                            if (candidate.intervals.size() < candidate.paths.size() &&
                                    candidate.intervals.size() > 0) {
                                candidate.intervals.add(candidate.intervals.get(candidate.intervals.size() - 1));
                            }
                            groups.add(candidate);
                        }

                        candidate = new BurstGroup();
                        // A new run starts only at sequence 0 or 1, so later numbers with no run
                        // before them are dropped: 001, 002, 005, 006 keeps 001 and 002 and
                        // discards 005 and 006.
                        if (fileId > 1) {
                            continue;
                        }
                    }
                    candidate.add(fileId, index, path, dateTaken);
                }
            }

            // The final run is closed the same way after the loop.
            if (candidate.count > 1) {
                if (candidate.intervals.size() < candidate.paths.size() &&
                        candidate.intervals.size() > 0) {
                    candidate.intervals.add(candidate.intervals.get(candidate.intervals.size() - 1));
                }
                groups.add(candidate);
            }
            candidate = new BurstGroup();

            // Reversed so the most recently added burst is at position 0.
            ArrayList<BurstGroup> shallowCopy = new ArrayList<>(groups);
            Collections.reverse(shallowCopy);
            groups = shallowCopy;
            this.groups = groups.toArray(new BurstGroup[0]);
        }
    }

    /**
     * Collects one run of files: their cursor positions, their paths and, between each pair, a
     * clamped time gap, with lastIndex holding the latest sequence number.
     */
    public class BurstGroup {
        public List<Integer> indices = new ArrayList<>();
        public List<String> paths = new ArrayList<>();
        public List<Integer> intervals = new ArrayList<>();
        public int lastIndex = -1;
        public int lastTimestamp = -1;
        public int count = 0;

        public BurstGroup() { }

        public void add(int localFileIndex, int globalFileIndex, String path, int timestamp) {
            indices.add(globalFileIndex);
            paths.add(path);

            if (count != 0) {
                // Gaps after the first file are clamped to 33..1000: 10 gives 33, 120 stays 120,
                // 5000 gives 1000.
                intervals.add(Math.min(Math.max(timestamp - lastTimestamp, 33), 1000));
            }
            lastIndex = localFileIndex;
            lastTimestamp = timestamp;
            count++;
        }
    }

    /**
     * loader holds this cell's running task so that a rebind can cancel it.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public View itemLayout;
        public ImageView imageView;
        public TextView selectedBadge;
        public TextView burstTag;
        public ThumbnailLoader loader;

        public ThumbnailViewHolder(View v) {
            super(v);

            itemLayout = v.findViewById(R.id.itemLayout);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            selectedBadge = (TextView) v.findViewById(R.id.selectedTextView);
            burstTag = (TextView) v.findViewById(R.id.burstTagTextView);
        }
    }

    /**
     * rotation receives the orientation value; zero skips the rotateBitmap call.
     */
    public class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        public ThumbnailViewHolder holder;
        public int rotation;
        // Taken on the UI thread, because the fragment may be detached before the load runs.
        public final Activity activity = getActivity();

        public ThumbnailLoader(ThumbnailViewHolder holder, int rotation) {
            this.holder = holder;
            this.rotation = rotation;
        }

        @Override
        public Bitmap doInBackground(String... param) {
            // A task cancelled before it starts returns null without loading.
            if (!isCancelled()) {
                Bitmap bitmap = BannerUtil.getMediaThumbnail(activity, param[0]);
                if (bitmap != null) {
                    int targetSize = BannerUtil.dpToPx(activity, thumbnailSize);
                    int bitmapArea = bitmap.getWidth() * bitmap.getHeight();
                    // The scale factor makes the area about targetSize squared and only shrinks:
                    // target 300 on a 600x400 bitmap gives sqrt(90000 / 240000) ≈ 0.61, while a
                    // smaller bitmap gives 1 or more and is kept as it is.
                    double scale = Math.sqrt((double) (targetSize * targetSize) / bitmapArea);
                    if (scale < 1) {
                        bitmap = BannerUtil.scaleBitmapByFactor(bitmap, scale);
                    }
                }
                return bitmap;
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Rotation runs here on the UI thread, after the scaling in the background, and the
            // result replaces the placeholder even when it is null.
            if (result != null && rotation != 0) {
                result = BannerUtil.rotateBitmap(result, rotation);
            }
            holder.imageView.setImageBitmap(result);
        }
    }

    /**
     * Holds the footer's refresh control and its count label.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public View refreshView;
        public TextView countText;

        public FooterViewHolder(View v) {
            super(v);

            refreshView = v.findViewById(R.id.refreshLayout);
            countText = (TextView) v.findViewById(R.id.fileCountTextView);
        }
    }
}
