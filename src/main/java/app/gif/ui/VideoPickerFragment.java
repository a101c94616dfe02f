/*
 * Shows the device's videos as a grid of square thumbnails, newest first, each labelled with its
 * length, and lets the user pick one or more in tap order to send their file paths to
 * EditActivity. VideoAdapter holds the MediaStore cursor and the ordered list of picked positions.
 * Taps wired in onCreateView edit that list, renumber badges through refreshSelections and tell
 * the observer through updateSelection. Each bound cell starts a VideoThumbnailTask that fetches
 * MediaStore's mini thumbnail off the UI thread and shrinks it when it is larger than the cell.
 * onCreateView has to run before any selection work, and onDestroyView releases the adapter and
 * its cursor.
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
import java.util.List;

public class VideoPickerFragment extends Fragment implements MainActivity.SelectionHost {

    /**
     * Assigned in onCreateView; refreshSelections and the footer tap use it to reach visible
     * holders and to scroll.
     */
    public RecyclerView recyclerView;
    /**
     * Null until onCreateView and again after onDestroyView; updateSelection handles that, while
     * onViewClicked relies on it being present.
     */
    public VideoAdapter adapter;
    /**
     * Target of the counts sent by updateSelection; while null, nothing is reported.
     */
    public MainActivity.SelectionObserver selectionListener;

    /**
     * Cell side set in onCreateView; each bound cell is made this wide and tall, and
     * VideoThumbnailTask converts it with dpToPx for its size target.
     */
    public int thumbnailSize;

    /**
     * One video cell; thumbnailTask holds the load in flight for it so that rebinding can cancel
     * it.
     */
    public class VideoItemViewHolder extends RecyclerView.ViewHolder {
        public View itemLayout;
        public ImageView imageView;
        public TextView durationText;
        public TextView selectedText;
        public View videoLabelLayout;
        public VideoThumbnailTask thumbnailTask;
        public VideoItemViewHolder(View itemView) { super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            imageView = itemView.findViewById(R.id.imageView);
            durationText = itemView.findViewById(R.id.durationTextView);
            selectedText = itemView.findViewById(R.id.selectedTextView);
            videoLabelLayout = itemView.findViewById(R.id.videoLabelLayout);
        }
    }

    /**
     * Full-width last row showing how many videos were found; tapping it reloads the list.
     */
    public class VideoFooterViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView countText;
        public VideoFooterViewHolder(View itemView) { super(itemView);
            container = itemView.findViewById(R.id.refreshLayout);
            countText = itemView.findViewById(R.id.fileCountTextView);
        }
    }

    /**
     * Adapter positions equal cursor rows, plus one footer slot at the end: with 3 videos,
     * positions 0 to 2 are cells and 3 is the footer.
     */
    public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Cursor cursor;
        public int idColumn, dataColumn, durationColumn;

        /**
         * Tapped cursor positions in tap order; position in this list plus one is the badge
         * number, and the tap handler never adds a position twice.
         */
        public List<Integer> selectedPositions = new ArrayList<>();

        public VideoAdapter() { reloadCursor(); }

        public void reloadCursor() {
            // Stored positions are cursor rows, so they are dropped before the query runs again
            // and the rows change meaning.
            selectedPositions.clear();
            if (cursor != null)
                cursor.close();

            // _ID is used for the thumbnail, DATA for the path sent to EditActivity, and DURATION
            // for the length label.
            String[] projection = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION };

            // Newest videos first by DATE_ADDED; the three column indexes are looked up once here
            // and reused for every bind.
            cursor = VideoPickerFragment.this.getContext().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                            null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            idColumn = cursor.getColumnIndex(projection[0]);
            dataColumn = cursor.getColumnIndex(projection[1]);
            durationColumn = cursor.getColumnIndex(projection[2]);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions from the row count upward are the footer, type 1.
            if (position < cursor.getCount())
                return 0;
            else
                return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(VideoPickerFragment.this.getActivity())
                        .inflate(R.layout.layout_list_thumbnail, parent, false);
                return new VideoItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(VideoPickerFragment.this.getActivity())
                        .inflate(R.layout.layout_list_thumbnail_footer, parent, false);
                return new VideoFooterViewHolder(view);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (cursor != null)
                cursor.close();
        }

        @Override
        public int getItemCount() {
            // A detached fragment lists nothing, footer included, so the cursor is not touched.
            if (VideoPickerFragment.this.isAdded())
                return cursor.getCount() + 1; // add 1 for the footer
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                VideoItemViewHolder itemHolder = (VideoItemViewHolder)holder;
                // Moves the cursor to this row before any column is read below.
                cursor.moveToPosition(position);

                ViewGroup.LayoutParams lp = itemHolder.itemLayout.getLayoutParams();
                // Forces the cell square at thumbnailSize.
                lp.height = lp.width = thumbnailSize;
                itemHolder.itemLayout.setLayoutParams(lp);

                bindSelectionBadge(itemHolder, position);

                // The thumbnail layout is shared with image cells, and every video cell turns its
                // video label on here.
                itemHolder.videoLabelLayout.setVisibility(View.VISIBLE);
                // seconds is assigned only after a successful parse, so an exception leaves it at
                // 0.
                int minutes = 0, seconds = 0;
                try {
                    // DURATION is in milliseconds and is split into seconds and
                    // minutes: 125000 gives 2:05. Minutes are not capped at 59, so 3725000 gives
                    // 62:05.
                    int millis = Integer.parseInt(cursor.getString(durationColumn));
                    seconds = millis / 1000 % 60;
                    minutes = millis / 1000 / 60;
                } catch (Exception e) {
                    // an unreadable duration is shown as 0:00
                    minutes = 0;
                }
                // %02d pads the seconds to two digits, so 5 seconds shows as 0:05.
                itemHolder.durationText.setText(String.format("%d:%02d", minutes, seconds));

                // A recycled holder may still be loading the thumbnail of its old row; cancelling
                // stops that result from reaching this cell, since onPostExecute is not called
                // after cancel.
                if (itemHolder.thumbnailTask != null) {
                    itemHolder.thumbnailTask.cancel(true);
                    itemHolder.thumbnailTask = null;
                }
                // Black fill while the new thumbnail loads.
                itemHolder.imageView.setImageResource(android.R.color.black);
                // Only the id is passed; no orientation is read for videos.
                itemHolder.thumbnailTask = new VideoThumbnailTask(itemHolder);
                itemHolder.thumbnailTask.execute(cursor.getString(idColumn));
            } else {
                VideoFooterViewHolder footerHolder = (VideoFooterViewHolder)holder;
                // The count comes from the cursor and does not include the footer itself.
                footerHolder.countText.setText(
                        String.format(VideoPickerFragment.this.getString(R.string.files_fmt), cursor.getCount()));

                // Reloading also clears the picks, so after redrawing and scrolling to the top the
                // observer is told the selection is empty.
                footerHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadCursor();
                        notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);

                        updateSelection();
                    }
                });
            }
        }

        /**
         * Shows the cell's 1-based place in the pick order; an unpicked cell has index -1, so its
         * badge reads 0 but stays hidden, and INVISIBLE keeps its space.
         */
        public final void bindSelectionBadge(VideoItemViewHolder holder, int position) {
            int selectedIndex = selectedPositions.indexOf(position);

            holder.selectedText.setText(String.valueOf(selectedIndex + 1));
            holder.selectedText.setVisibility(selectedIndex > -1 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Visible holders are rebound on the spot; positions without a holder are marked changed
         * so their next bind draws the new badge.
         */
        public final void refreshSelections(Integer[] array) {
            for (int i: array) {
                VideoItemViewHolder holder = (VideoItemViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null)
                    bindSelectionBadge(holder, i);
                else
                    notifyItemChanged(i);
            }
        }
    }

    /**
     * Fetches one video thumbnail in the background and puts it on its holder; execute receives
     * the video's _ID string.
     */
    public class VideoThumbnailTask extends AsyncTask {
        public VideoItemViewHolder holder;
        // Taken on the UI thread, because the fragment may be detached before the load runs.
        public final Activity activity = getActivity();

        public VideoThumbnailTask(VideoItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap bmp = null;
            // A task cancelled before it reaches this point returns null without loading.
            if (!isCancelled()) {
                // The _ID string is parsed back into an int for the lookup; MINI_KIND requests
                // MediaStore's small thumbnail.
                bmp = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(),
                        Integer.parseInt((String)objects[0]),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                if (bmp != null) {
                    int dstSizePx = BannerUtil.dpToPx(activity, thumbnailSize);
                    double area = bmp.getWidth() * bmp.getHeight();
                    // Only shrinks: the ratio is the square root of target area over bitmap area,
                    // so a 300 px target with a 512x384 thumbnail gives sqrt(90000 / 196608),
                    // about 0.68, while anything at or below the target area gives 1 or more and
                    // is left alone.
                    double ratio = Math.sqrt((dstSizePx * dstSizePx) / area);
                    if (ratio < 1)
                        bmp = BannerUtil.scaleBitmapByFactor(bmp, ratio);
                }
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap)result;
            // No rotation step here; the result, null included, goes straight to the view.
            holder.imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Called when the tab's visibility changes: becoming visible pushes this fragment's count to
     * the observer, and any existing adapter redraws all cells.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        if (isVisible)
            updateSelection();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        super.setUserVisibleHint(isVisible);
    }

    /**
     * Sends whether anything is picked, plus the count: two picks give (true, 2) and none give
     * (false, 0).
     */
    public final void updateSelection() {
        if (selectionListener != null) {
            // A null adapter, as after onDestroyView(), reports zero. The listener must also be a
            // CountTextUpdater, or the cast throws.
            if (adapter == null)
                ((MainActivity.CountTextUpdater) selectionListener).onCountChanged(false, 0);
            else {
                int count = adapter.selectedPositions.size();
                ((MainActivity.CountTextUpdater) selectionListener).onCountChanged(count > 0, count);
            }
        }
    }

    @Override
    public void onViewClicked(View v) {
        // One picked video is enough; with none, the tap does nothing and shows no message.
        if (adapter.selectedPositions.size() > 0) {
            Intent intent = new Intent(getActivity(), EditActivity.class);
            intent.putExtra("ed_st", 1);
            intent.putExtra("ed_rt", 1);
            // collect the file paths of the selected videos in selection order
            ArrayList<String> paths = new ArrayList<>();
            // Stored positions are cursor rows, so the cursor is moved to each before its DATA
            // path is read.
            for (Integer position : adapter.selectedPositions) {
                adapter.cursor.moveToPosition(position);
                paths.add(adapter.cursor.getString(adapter.dataColumn));
            }
            intent.putExtra("ed_sl", paths.toArray(new String[0]));
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // The cell side is getScreenWidth over the column count, e.g. 1080 over 3 gives 360.
        thumbnailSize = BannerUtil.getScreenWidth(getActivity()) / BannerUtil.getScaleFactor(getActivity());

        adapter = new VideoAdapter();
        // The same factor sets the column count, so the columns span the screen width apart from
        // any remainder left by the integer division.
        int numberOfColumns = BannerUtil.getScaleFactor(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        // The footer spans every column so it sits on its own row; video cells take one column
        // each.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == 1)
                    return numberOfColumns;
                else
                    return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(true);

        recyclerView.addOnItemTouchListener(
                new ItemTapListener(getActivity(), new ItemTapListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Footer taps fall through here, because the footer handles its own
                        // clicks.
                        if (adapter.getItemViewType(position) == 0) {

                            if (adapter.getItemViewType(position) == 0) {
                                int selectedIndex = adapter.selectedPositions.indexOf(position);
                                // A second tap on a picked video unpicks it; any other tap adds
                                // the video at the end of the order.
                                if (selectedIndex > -1) {
                                    // the badges of all later selections shift down by one
                                    List<Integer> selected = adapter.selectedPositions;
                                    // The tail is copied before removal because a subList view
                                    // breaks once its backing list changes. With picks [4, 0, 6]
                                    // and a tap on 0, the index is 1, the copy is [0, 6], the list
                                    // becomes [4, 6], and refreshing hides 0's badge and changes 6
                                    // from 3 to 2.
                                    Integer[] shifted = selected.subList(selectedIndex, selected.size()).toArray(new Integer[0]);
                                    // Removes by index, since selectedIndex is an int.
                                    adapter.selectedPositions.remove(selectedIndex);
                                    adapter.refreshSelections(shifted);
                                } else {
                                    adapter.selectedPositions.add(position);
                                    adapter.refreshSelections(new Integer[]{position});
                                }
                            }
                            // Called after either branch so the observer gets the updated count.
                            updateSelection();
                        }
                    }
                }));

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter closes its cursor. Dropping the adapter makes updateSelection
        // report zero from here on.
        recyclerView.setAdapter(null);
        adapter = null;
        // tells the base fragment that the lifecycle callback ran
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
    public void setObserver(MainActivity.SelectionObserver listener) { selectionListener = listener; }

}
