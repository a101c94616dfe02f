/*
 * Shows the device's MediaStore GIF images as a grid of square thumbnails, newest first, followed
 * by one full-width footer row that shows the file count and reloads the list when tapped. Tapping
 * a thumbnail toggles it in an ordered selection list held by the adapter, and each change is
 * reported to the observer given to setObserver as a has-selection flag plus a count.
 * onViewClicked then offers three conversions and starts the chosen activity with the selected
 * file paths in tap order. The adapter opens its cursor when it is built and reopens it on every
 * reload, and each bound thumbnail is decoded by its own background task, which is cancelled when
 * its holder is rebound.
 */
package app.gif.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import app.banner.BannerUtil;
import app.graphics.ItemTapListener;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.GIFToPhotoActivity;
import com.bradeto.giftoaster.MainActivity;
import com.bradeto.giftoaster.R;

import java.util.ArrayList;
import java.util.List;

public class GifListFragment extends Fragment implements MainActivity.SelectionHost {

    public RecyclerView recyclerView;
    /**
     * Side length given to every item layout in onBindViewHolder, set once in onCreateView.
     */
    public int thumbnailSize;

    /**
     * Null before onCreateView and after onDestroyView; setUserVisibleHint and
     * notifySelectionChanged check for that.
     */
    public GifAdapter adapter;
    public MainActivity.SelectionObserver callback;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            notifySelectionChanged();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Does nothing until an observer is set, and the observer must be a CountTextUpdater.
     * With no adapter, which onDestroyView() clears, it reports nothing selected.
     */
    public final void notifySelectionChanged() {
        if (callback != null) {
            if (adapter == null) {
                ((MainActivity.CountTextUpdater) callback).onCountChanged(false, 0);
            } else {
                // Counts the positions in the ordered selection list, so three selected thumbnails
                // report true and 3.
                int selectedCount = adapter.selectedPositions.size();
                ((MainActivity.CountTextUpdater) callback).onCountChanged(selectedCount > 0, selectedCount);
            }
        }
    }

    @Override
    public void onViewClicked(View v) {
        if (adapter.selectedPositions.size() > 0) {
            // 옵션 메뉴 생성
            final String[] items = {
                    getString(R.string.gif_to_photo),
                    getString(R.string.gif_to_video),
                    getString(R.string.gif_to_gif)
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent startEditIntent;
                    // Choices are matched by string content; if none matches, the handler returns
                    // without starting anything.
                    if (items[i].contentEquals(getString(R.string.gif_to_photo))) {
                        startEditIntent = new Intent(getActivity(),
                                GIFToPhotoActivity.class);
                        // Every choice sends the same "ed_st" value. The video and GIF choices go
                        // to EditActivity and differ only in "ed_rt" (2 versus 1), while the photo
                        // choice goes to GIFToPhotoActivity with no "ed_rt".
                        startEditIntent.putExtra("ed_st", 4);
                        // The paths are read when an option is tapped, not when the chooser opens.
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else if (items[i].contentEquals(getString(R.string.gif_to_video))) {
                        startEditIntent = new Intent(getActivity(),
                                EditActivity.class);
                        startEditIntent.putExtra("ed_st", 4);
                        startEditIntent.putExtra("ed_rt", 2);
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else if (items[i].contentEquals(getString(R.string.gif_to_gif))) {
                        startEditIntent = new Intent(getActivity(),
                                EditActivity.class);
                        startEditIntent.putExtra("ed_st", 4);
                        startEditIntent.putExtra("ed_rt", 1);
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else {
                        return;
                    }
                    startActivity(startEditIntent);
                }
            });
            dialogBuilder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_main, container, false);

        recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recyclerView);

        // Uses the same getScaleFactor(...) value as the span count below; integer division drops
        // any remainder.
        thumbnailSize = BannerUtil.getScreenWidth(getActivity()) / BannerUtil.getScaleFactor(getActivity());

        // Building the adapter runs the MediaStore query right away, on the UI thread.
        adapter = new GifAdapter();

        final int spanCount = BannerUtil.getScaleFactor(getActivity());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // The footer (view type 1) takes the whole row and each thumbnail takes one span. With 3
        // spans and 7 GIFs, the rows hold 3, 3 and 1 thumbnails, and the footer gets a row of its
        // own.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == 1 ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.addOnItemTouchListener(new ItemTapListener(getActivity(), new ItemTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only thumbnail positions change the selection; the footer reacts through its own
                // click listener, set in onBindViewHolder.
                if (adapter.getItemViewType(position) == 0) {
                    GifAdapter gifAdapter = adapter;
                    if (gifAdapter.getItemViewType(position) == 0) {
                        // Each label shows its item's index in this list plus one, so removing an
                        // entry renumbers every entry after it.
                        int selectedIndex = gifAdapter.selectedPositions.indexOf(position);
                        if (selectedIndex > -1) {
                            // The removed position and every later one are copied to an array
                            // first, because subList is only a view over the list. For example,
                            // with [5, 2, 9] and a tap on 2, positions 2 and 9 are refreshed: 9
                            // now shows 2, and 2 hides its label.
                            Integer[] changedPositions =
                                    gifAdapter.selectedPositions
                                            .subList(
                                                    selectedIndex,
                                                    gifAdapter.selectedPositions.size())
                                            .toArray(new Integer[0]);
                            // selectedIndex is an int, so this removes by index rather than by the
                            // Integer value.
                            gifAdapter.selectedPositions.remove(selectedIndex);
                            gifAdapter.refreshSelectedItems(changedPositions);
                        } else {
                            // New selections go to the end of the list, so the tapped item's label
                            // shows the new count.
                            gifAdapter.selectedPositions.add(position);
                            gifAdapter.refreshSelectedItems(new Integer[]{position});
                        }
                    }
                    notifySelectionChanged();
                }
            }
        }));

        recyclerView.setAdapter(adapter);

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter closes its cursor.
        recyclerView.setAdapter(null);
        // Cleared so that notifySelectionChanged reports nothing selected and setUserVisibleHint
        // skips rebinding while no view exists.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setObserver(MainActivity.SelectionObserver observer) {
        // Only stores the observer; the current count reaches it on the next selection or
        // visibility change.
        callback = observer;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads one thumbnail off the UI thread and shrinks it to about the area of a square whose
     * side comes from dpToPx(getActivity(), thumbnailSize). Images already smaller keep their size.
     */
    public class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {

        public ItemViewHolder holder;
        // Taken on the UI thread, because the fragment may be detached before the load runs.
        public final Activity activity = getActivity();

        public ThumbnailLoadTask(ItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public Bitmap doInBackground(String... strings) {
            if (!isCancelled()) {
                // strings[0] is the row's MediaStore _ID, as passed by onBindViewHolder.
                Bitmap bitmap = BannerUtil.getMediaThumbnail(activity, strings[0]);

                if (bitmap != null) {
                    int viewSize = BannerUtil.dpToPx(activity, thumbnailSize);
                    double viewArea = viewSize * viewSize;
                    double bitmapArea = bitmap.getWidth() * bitmap.getHeight();
                    // Takes the square root of the area ratio. For example, a 400-pixel view side
                    // and an 800x800 bitmap give sqrt(160000 / 640000) = 0.5.
                    double resizeScale = Math.sqrt(viewArea / bitmapArea);

                    if (resizeScale < 1.0) {
                        bitmap = BannerUtil.scaleBitmapByFactor(bitmap, resizeScale);
                    }
                }
                return bitmap;
            } else {
                // A task cancelled before it starts returns null without decoding anything.
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // For a cancelled task AsyncTask calls onCancelled instead of this method, so a holder
            // rebound in onBindViewHolder never receives the earlier task's bitmap. A null result
            // clears the black placeholder.
            holder.thumbnail.setImageBitmap(bitmap);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View itemLayout;
        public ImageView thumbnail;
        public TextView selectedText;
        public TextView gifText;
        /**
         * The load currently targeting this holder, kept so that a rebind can cancel it.
         */
        public ThumbnailLoadTask loadTask;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.itemLayout);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            selectedText = (TextView) itemView.findViewById(R.id.selectedTextView);
            gifText = (TextView) itemView.findViewById(R.id.gifTextView);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView countText;

        public FooterViewHolder(View itemView) {
            super(itemView);

            // Tapping this container reloads the list; the listener is set in onBindViewHolder.
            container = itemView.findViewById(R.id.refreshLayout);
            countText = (TextView) itemView.findViewById(R.id.fileCountTextView);
        }
    }

    /**
     * Adapter positions below the cursor's row count map straight to cursor rows, and the one
     * position after them is the footer. For example, 12 GIFs give 13 items.
     */
    public class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Cursor cursor;
        public int idColumn;
        public int dataColumn;

        /**
         * Adapter positions in tap order; reloadCursor empties it.
         */
        public List<Integer> selectedPositions = new ArrayList<>();

        public GifAdapter() {
            reloadCursor();
        }

        public void reloadCursor() {
            selectedPositions.clear();
            // The previous cursor is closed before its field is replaced.
            if (cursor != null) cursor.close();

            final String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
            };
            // Selects rows whose mime_type equals the type MimeTypeMap returns for "gif", ordered
            // by date_added newest first, and reads only _ID and DATA.
            cursor = GifListFragment.this.getContext().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            "mime_type=?",
                            new String[]{
                                    MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension("gif")
                            }, "date_added DESC");
            // Column indexes are cached because every bind and getSelectedPaths read values by
            // index.
            idColumn = cursor.getColumnIndex(projection[0]);
            dataColumn = cursor.getColumnIndex(projection[1]);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the last cursor row are the footer (type 1); getItemCount() adds
            // exactly one row for it.
            return (position < cursor.getCount()) ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(GifListFragment.this.getActivity());
                View itemView = inflater.inflate(R.layout.layout_list_thumbnail, parent, false);
                return new ItemViewHolder(itemView);
            } else {
                LayoutInflater inflater = LayoutInflater.from(GifListFragment.this.getActivity());
                View itemView = inflater.inflate(R.layout.layout_list_thumbnail_footer, parent, false);
                return new FooterViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ItemViewHolder thumbnailHolder = (ItemViewHolder) holder;
                // Moves the shared cursor to this row before the _ID is read below.
                // getSelectedPaths also moves it, so no cursor position can be assumed between
                // calls.
                cursor.moveToPosition(position);

                ViewGroup.LayoutParams layoutParams = thumbnailHolder.itemLayout.getLayoutParams();
                // Cells are square, using the same size for width and height.
                layoutParams.height = layoutParams.width = thumbnailSize;
                thumbnailHolder.itemLayout.setLayoutParams(layoutParams);

                updateSelectionLabel(thumbnailHolder, position);

                thumbnailHolder.gifText.setVisibility(View.VISIBLE);

                // Cancels any load still running for the row this recycled holder showed before,
                // then shows black until the new bitmap arrives.
                if (thumbnailHolder.loadTask != null) {
                    thumbnailHolder.loadTask.cancel(true);
                    thumbnailHolder.loadTask = null;
                }
                thumbnailHolder.thumbnail.setImageResource(android.R.color.black);

                thumbnailHolder.loadTask = new ThumbnailLoadTask(thumbnailHolder);
                // Passes the row's _ID, not its file path.
                thumbnailHolder.loadTask.execute(cursor.getString(idColumn));
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

                // files_fmt is filled with the cursor's row count, which excludes the footer.
                String countText =
                        String.format(
                                GifListFragment.this.getString(R.string.files_fmt), cursor.getCount());

                footerViewHolder.countText.setText(countText);

                footerViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A reload clears the selection and reopens the cursor. The grid is then
                        // rebound and scrolled to the top, and the observer is told the selection
                        // is now empty.
                        reloadCursor();

                        GifAdapter.this.notifyDataSetChanged();
                        GifListFragment.this.recyclerView.scrollToPosition(0);

                        GifListFragment.this.notifySelectionChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero while the fragment is not added.
            return GifListFragment.this.isAdded() ? cursor.getCount() + 1 : 0;
        }

        public final void updateSelectionLabel(ItemViewHolder holder, int position) {
            // Shows the item's 1-based place in the selection. For an unselected item the text
            // becomes "0" but the label is hidden.
            int selectedIndex = selectedPositions.indexOf(position);
            holder.selectedText.setText(String.valueOf(selectedIndex + 1));
            holder.selectedText.setVisibility(selectedIndex > -1 ? View.VISIBLE : View.INVISIBLE);
        }

        public final void refreshSelectedItems(Integer[] positions) {
            // Visible holders are updated in place, without a rebind that would restart their
            // thumbnail loads. Positions with no holder on screen are marked changed, so they get
            // the right label when they are bound later.
            for (int position : positions) {
                ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

                if (holder != null) {
                    updateSelectionLabel(holder, position);
                } else {
                    notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (cursor != null) {
                cursor.close();
            }
        }

        public String[] getSelectedPaths() {
            // Returns DATA values in selection order, moving the shared cursor to each row; an
            // empty selection gives an empty array.
            ArrayList<String> result = new ArrayList<>();
            for (int selectedPos : selectedPositions) {
                cursor.moveToPosition(selectedPos);
                result.add(cursor.getString(dataColumn));
            }
            return result.toArray(new String[0]);
        }
    }
}
