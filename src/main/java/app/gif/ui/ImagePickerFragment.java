/*
 * Shows the device's images as a grid of square thumbnails, newest first, and lets the user pick
 * several in tap order before sending their file paths to EditActivity. MediaAdapter owns a
 * MediaStore cursor and a list of selected positions. The tap listener set up in onCreateView
 * toggles entries in that list, repaints the numbered badges and then calls updateSelection, which
 * reports the count to the observer given through setObserver. Each bound cell starts a
 * ThumbnailTask that loads and shrinks its bitmap off the UI thread. onCreateView must run before
 * any selection work, and onDestroyView drops the adapter and closes its cursor.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.graphics.ItemTapListener;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.MainActivity;
import com.bradeto.giftoaster.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerFragment extends Fragment implements MainActivity.SelectionHost {

    /**
     * Set in onCreateView; the adapter and the footer click use it to find on-screen holders and
     * to scroll back to the top.
     */
    public RecyclerView recyclerView;
    /**
     * Null before onCreateView and after onDestroyView; updateSelection checks for that, while
     * onViewClicked expects it to be set.
     */
    public MediaAdapter adapter;
    /**
     * Receives selection counts through updateSelection; while null, counts are not reported
     * anywhere.
     */
    public MainActivity.SelectionObserver selectionListener;

    /**
     * Side of each grid cell, computed in onCreateView; bound cells are forced to this square
     * size, and ThumbnailTask passes it through dpToPx to get its target size.
     */
    public int thumbnailSize;
    /**
     * One thumbnail cell; thumbnailTask remembers the load started for this holder so that a later
     * bind can cancel it.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View itemLayout;
        public ImageView imageView;
        public TextView selectedText;
        public ThumbnailTask thumbnailTask;
        public ItemViewHolder(View itemView) { super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            imageView = itemView.findViewById(R.id.imageView);
            selectedText = itemView.findViewById(R.id.selectedTextView);
        }
    }

    /**
     * The last grid row, spanning every column, which shows the file count and reloads the list
     * when tapped.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView countText;

        public FooterViewHolder(View itemView) { super(itemView);
            container = itemView.findViewById(R.id.refreshLayout);
            countText = itemView.findViewById(R.id.fileCountTextView);
        }
    }

    /**
     * Maps adapter positions straight onto cursor rows, plus one footer position at the end: with
     * 5 images, positions 0 to 4 are thumbnails and 5 is the footer.
     */
    public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Cursor cursor;
        public int idColumn, dataColumn, orientationColumn;

        /**
         * Cursor positions in the order they were tapped; an item's index here plus one is the
         * number on its badge, and the tap handler keeps each position in the list at most once.
         */
        public List<Integer> selectedPositions = new ArrayList<>();

        public MediaAdapter() { reloadCursor(); }

        public void reloadCursor() {
            // Selections are cleared first because they are cursor positions, and after the query
            // is run again they no longer refer to the same images.
            selectedPositions.clear();

            if (cursor != null)
                cursor.close();

            // _ID feeds the thumbnail lookup, DATA is the file path handed to EditActivity, and
            // ORIENTATION drives the thumbnail rotation.
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION };

            // Sorted newest first by DATE_ADDED; the column indexes below are looked up once per
            // query and reused for every row.
            cursor = ImagePickerFragment.this.getContext().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            idColumn = cursor.getColumnIndex(projection[0]);
            dataColumn = cursor.getColumnIndex(projection[1]);
            orientationColumn = cursor.getColumnIndex(projection[2]);
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the row count is the footer, type 1.
            if (position < cursor.getCount())
                return 0;
            else
                return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(ImagePickerFragment.this.getActivity()).inflate(R.layout.layout_list_thumbnail, parent, false);
                return new ItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(ImagePickerFragment.this.getActivity()).inflate(R.layout.layout_list_thumbnail_footer, parent, false);
                return new FooterViewHolder(view);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (cursor != null)
                cursor.close();
        }

        @Override
        public int getItemCount() {
            // While the fragment is not attached, nothing is listed, not even the footer, and the
            // cursor is not read.
            if (ImagePickerFragment.this.isAdded())
                return cursor.getCount() + 1; // add 1 for the footer
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ItemViewHolder itemHolder = (ItemViewHolder)holder;
                // Every column read in this branch depends on the cursor being moved to this row
                // first.
                cursor.moveToPosition(position);

                ViewGroup.LayoutParams lp = itemHolder.itemLayout.getLayoutParams();
                // The cell is forced square at thumbnailSize, whatever size the layout file gives
                // it.
                lp.height = lp.width = thumbnailSize;
                itemHolder.itemLayout.setLayoutParams(lp);

                bindSelectionBadge(itemHolder, position);

                // A recycled holder may still have a load running for its earlier row; cancelling
                // it keeps that bitmap out of this cell, since a cancelled AsyncTask does not call
                // onPostExecute.
                if (itemHolder.thumbnailTask != null) {
                    itemHolder.thumbnailTask.cancel(true);
                    itemHolder.thumbnailTask = null;
                }
                // Black placeholder until the new bitmap arrives.
                itemHolder.imageView.setImageResource(android.R.color.black);
                // Orientation is read now, on the UI thread, while the cursor is still on this
                // row; the task's only parameter is the image's _ID string.
                itemHolder.thumbnailTask = new ThumbnailTask(itemHolder, cursor.getInt(orientationColumn));
                itemHolder.thumbnailTask.execute(cursor.getString(idColumn));
            } else {
                FooterViewHolder footerHolder = (FooterViewHolder)holder;
                // files_fmt is filled with the row count, which does not include the footer.
                footerHolder.countText.setText(String.format(ImagePickerFragment.this.getString(R.string.files_fmt), cursor.getCount()));

                // A tap runs the query again, which also clears the selection, then redraws every
                // cell, returns to the top and reports the now empty selection.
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
         * Shows the item's 1-based place in the selection order; an unselected item gets index -1,
         * so its text becomes 0 but is hidden, and INVISIBLE keeps its space in the layout.
         */
        public final void bindSelectionBadge(ItemViewHolder holder, int position) {
            int selectedIndex = selectedPositions.indexOf(position);

            holder.selectedText.setText(String.valueOf(selectedIndex + 1));
            holder.selectedText.setVisibility(selectedIndex > -1 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * A holder on screen gets its badge rebound directly; a position with no holder is marked
         * changed, so its next onBindViewHolder call shows the new badge.
         */
        public final void refreshSelections(Integer[] array) {
            for (int i: array) {
                ItemViewHolder holder = (ItemViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null)
                    bindSelectionBadge(holder, i);
                else
                    notifyItemChanged(i);
            }
        }
    }

    /**
     * Loads one image thumbnail in the background and puts it on its holder; execute takes the
     * image's _ID as a string.
     */
    public class ThumbnailTask extends AsyncTask {
        public ItemViewHolder holder;
        /**
         * Value from the ORIENTATION column, applied in onPostExecute.
         */
        public int rotation;
        // Taken on the UI thread, because the fragment may be detached before the load runs.
        public final Activity activity = getActivity();

        public ThumbnailTask(ItemViewHolder holder, int rotation) {
            this.holder = holder;
            this.rotation = rotation;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap bmp = null;
            // A task that is cancelled before this point skips the load and returns null.
            if (!isCancelled()) {
                bmp = BannerUtil.getMediaThumbnail(activity, (String) objects[0]);
                if (bmp != null) {
                    int dstSizePx = BannerUtil.dpToPx(activity, thumbnailSize);
                    double area = bmp.getWidth() * bmp.getHeight();
                    // Scales down only: ratio is the square root of target area over source area,
                    // so a 360 px target against a 512x384 bitmap gives sqrt(129600 / 196608),
                    // about 0.81, and shrinks it, while a 320x240 bitmap gives about 1.30 and is
                    // kept as is.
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
            // Rotation runs here on the UI thread and is skipped when the angle is zero or the
            // bitmap is missing; a null result is still passed to setImageBitmap.
            if (bitmap != null && rotation != 0) {
                bitmap = BannerUtil.rotateBitmap(bitmap, rotation);
            }
            holder.imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs when the fragment's tab visibility changes: on becoming visible it reports its own
     * selection count, and in either case it redraws all cells if a view exists.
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
     * Reports whether anything is selected, plus the count: three picks give (true, 3) and none
     * give (false, 0).
     */
    public final void updateSelection() {
        if (selectionListener != null) {
            // After onDestroyView() the adapter is null, so a count of 0 is reported. The listener
            // must also be a CountTextUpdater, or the cast throws.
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
        // At least two images are needed; with fewer, a centered toast is shown and no activity
        // starts.
        if (adapter.selectedPositions.size() > 1) {
            Intent intent = new Intent(getActivity(), EditActivity.class);
            intent.putExtra("ed_st", 2);
            intent.putExtra("ed_rt", 1);
            // collect the file paths of the selected images in selection order
            ArrayList<String> paths = new ArrayList<>();
            // Each stored position is a cursor row, so the cursor is moved there before its DATA
            // column, the file path, is read.
            for (Integer position : adapter.selectedPositions) {
                adapter.cursor.moveToPosition(position);
                paths.add(adapter.cursor.getString(adapter.dataColumn));
            }
            intent.putExtra("ed_sl", paths.toArray(new String[0]));
            startActivity(intent);
        } else {
            Toast toast = Toast.makeText(getActivity(), R.string.toast_at_least_2photos_required, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // The cell side is getScreenWidth divided by the column count, so 1080 over 3 gives 360.
        thumbnailSize = BannerUtil.getScreenWidth(getActivity()) / BannerUtil.getScaleFactor(getActivity());

        adapter = new MediaAdapter();
        // The same factor is the column count, so the cell widths add up to the screen width, less
        // any remainder from the integer division above.
        int numberOfColumns = BannerUtil.getScaleFactor(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        // The footer takes a whole row so it sits alone under the grid; every thumbnail takes one
        // column.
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
                        // Taps on the footer position are ignored here, because the footer has its
                        // own click listener.
                        if (adapter.getItemViewType(position) == 0) {

                            if (adapter.getItemViewType(position) == 0) {
                                int selectedIndex = adapter.selectedPositions.indexOf(position);
                                // Tapping an item that is already selected removes it; any other
                                // tap appends the item to the end of the order.
                                if (selectedIndex > -1) {
                                    // the badges of all later selections shift down by one
                                    List<Integer> selected = adapter.selectedPositions;
                                    // The tail is copied to an array before the removal because a
                                    // subList view can't be used once the list behind it changes.
                                    // With [7, 2, 9] and a tap on 2, the index is 1, the copy is
                                    // [2, 9], the list becomes [7, 9], and the refresh hides 2's
                                    // badge and renumbers 9 from 3 to 2.
                                    Integer[] shifted = selected.subList(selectedIndex, selected.size()).toArray(new Integer[0]);
                                    // selectedIndex is an int, so this removes by index, not by
                                    // value.
                                    adapter.selectedPositions.remove(selectedIndex);
                                    adapter.refreshSelections(shifted);
                                } else {
                                    adapter.selectedPositions.add(position);
                                    adapter.refreshSelections(new Integer[]{position});
                                }
                            }
                            // Runs after both branches so the observer sees the new count.
                            updateSelection();
                        }
                    }
                }));

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter closes its cursor. With the adapter cleared, later
        // updateSelection calls report zero.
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
