package app.gif.ui;

import a.b.g.g.o0;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertController;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import app.graphics.ItemTapListener;

import com.bradeto.giftoaster.EditActivity;
import com.bradeto.giftoaster.GIFToPhotoActivity;
import com.bradeto.giftoaster.MainActivity;
import com.bradeto.giftoaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of GIF images from the shared media store, newest first, followed by one footer cell.
 * Tapping images toggles them in an ordered selection; the order shows as 1-based numbers on the
 * cells and is the order of paths handed to the next screen.
 */
public class GifListFragment extends a.b.f.a.g implements MainActivity.SelectionHost {

    public RecyclerView recyclerView;
    public int thumbnailSize;

    public GifAdapter adapter;
    public MainActivity.SelectionObserver callback;

    @Override
    public void O(boolean isVisibleToUser) {
        // Re-reports the selection count only when the argument is true.
        if (isVisibleToUser) {
            notifySelectionChanged();
        }
        if (adapter != null) {
            adapter.a_5.a();
        }
        super.O(isVisibleToUser);
    }

    /**
     * Does nothing until an observer is set, and the observer must be a SelectionCountListener.
     * With no adapter, which v() clears, it reports nothing selected.
     */
    public final void notifySelectionChanged() {
        if (callback != null) {
            if (adapter == null) {
                ((MainActivity.SelectionCountListener) callback).onCountChanged(false, 0);
            } else {
                int selectedCount = adapter.selectedPositions.size();
                ((MainActivity.SelectionCountListener) callback).onCountChanged(selectedCount > 0, selectedCount);
            }
        }
    }

    @Override
    public void onViewClicked(View v) {
        // Needs a non-null adapter; with nothing selected the tap is ignored.
        if (adapter.selectedPositions.size() > 0) {
            // 옵션 메뉴 생성
            final String[] items = {
                    p(R.string.gif_to_photo),
                    p(R.string.gif_to_video),
                    p(R.string.gif_to_gif)
            };
            a.b.g.a.g.a_2 dialogBuilder = new a.b.g.a.g.a_2(e());
            AlertController.b_2 alertParams = dialogBuilder.a_5;
            alertParams.q = items;
            alertParams.s = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent startEditIntent;
                    // Matches the tapped entry by its text rather than its index. All three
                    // choices pass the selected paths and "ed_st" 4; the two EditActivity choices
                    // differ only in "ed_rt".
                    if (items[i].contentEquals(p(R.string.gif_to_photo))) {
                        startEditIntent = new Intent(e(),
                                GIFToPhotoActivity.class);
                        startEditIntent.putExtra("ed_st", 4);
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else if (items[i].contentEquals(p(R.string.gif_to_video))) {
                        startEditIntent = new Intent(e(),
                                EditActivity.class);
                        startEditIntent.putExtra("ed_st", 4);
                        startEditIntent.putExtra("ed_rt", 2);
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else if (items[i].contentEquals(p(R.string.gif_to_gif))) {
                        startEditIntent = new Intent(e(),
                                EditActivity.class);
                        startEditIntent.putExtra("ed_st", 4);
                        startEditIntent.putExtra("ed_rt", 1);
                        startEditIntent.putExtra("ed_sl", adapter.getSelectedPaths());
                    } else {
                        return;
                    }
                    P(startEditIntent);
                }
            };
            dialogBuilder.h();
        }
    }

    @Override
    public View u(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recyclerView);

        // Uses the same y(...) value as the span count below; integer division drops any
        // remainder.
        thumbnailSize = a.b.g.b.a_2.O(e()) / a.b.g.b.a_2.y(e());

        adapter = new GifAdapter();

        final int spanCount = a.b.g.b.a_2.y(e());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(e(), spanCount);
        // The footer (type 1) spans the whole row; each image takes one column.
        gridLayoutManager.L = new GridLayoutManager.c_2() {
            @Override
            public int c(int position) {
                return adapter.b(position) == 1 ? spanCount : 1;
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new o0());
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.p_2.add(new ItemTapListener(e(), new ItemTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Footer taps are ignored.
                if (adapter.b(position) == 0) {
                    GifAdapter gifAdapter = adapter;
                    if (gifAdapter.b(position) == 0) {
                        // Removing an entry shifts the numbers of all later selections down by
                        // one, so every position from the removed one to the end is refreshed.
                        // Removing the 2nd of 4 clears its label and renumbers the 3rd and 4th.
                        int selectedIndex = gifAdapter.selectedPositions.indexOf(position);
                        if (selectedIndex > -1) {
                            Integer[] changedPositions =
                                    gifAdapter.selectedPositions
                                            .subList(
                                                    selectedIndex,
                                                    gifAdapter.selectedPositions.size())
                                            .toArray(new Integer[0]);
                            gifAdapter.selectedPositions.remove(selectedIndex);
                            gifAdapter.refreshSelectedItems(changedPositions);
                        } else {
                            // New selections go to the end, so only this cell's label changes.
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
    public void v() {
        adapter = null;
        D = true;
    }

    @Override
    public void x() {
        D = true;
    }

    @Override
    public void setObserver(MainActivity.SelectionObserver observer) {
        callback = observer;
    }

    @Override
    public void y() {
        D = true;
    }

    /**
     * Loads one thumbnail off the UI thread and shrinks it to about the area of a square whose
     * side comes from h(e(), thumbnailSize). Images already smaller keep their size.
     */
    public class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {

        public ItemViewHolder holder;

        public ThumbnailLoadTask(ItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public Bitmap doInBackground(String... strings) {
            if (!isCancelled()) {
                Bitmap bitmap = a.b.g.b.a_2.w(i(), strings[0]);

                if (bitmap != null) {
                    int viewSize = a.b.g.b.a_2.h(e(), thumbnailSize);
                    double viewArea = viewSize * viewSize;
                    double bitmapArea = bitmap.getWidth() * bitmap.getHeight();
                    // Square root of the area ratio, so both sides shrink by the same factor; a
                    // 400x400 view and an 800x800 image give 0.5.
                    double resizeScale = Math.sqrt(viewArea / bitmapArea);

                    if (resizeScale < 1.0) {
                        bitmap = a.b.g.b.a_2.W(bitmap, resizeScale);
                    }
                }
                return bitmap;
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            holder.thumbnail.setImageBitmap(bitmap);
        }
    }

    public class ItemViewHolder extends RecyclerView.y {
        public View itemLayout;
        public ImageView thumbnail;
        public TextView selectedText;
        public TextView gifText;
        public ThumbnailLoadTask loadTask;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.itemLayout);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            selectedText = (TextView) itemView.findViewById(R.id.selectedTextView);
            gifText = (TextView) itemView.findViewById(R.id.gifTextView);
        }
    }

    public class FooterViewHolder extends RecyclerView.y {
        public View container;
        public TextView countText;

        public FooterViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.refreshLayout);
            countText = (TextView) itemView.findViewById(R.id.fileCountTextView);
        }
    }

    public class GifAdapter extends RecyclerView.e_2<RecyclerView.y> {

        public Cursor cursor;
        public int idColumn;
        public int dataColumn;

        /**
         * Adapter positions of selected images, in tap order; index + 1 is the number shown on the
         * cell.
         */
        public List<Integer> selectedPositions = new ArrayList<>();

        public GifAdapter() {
            reloadCursor();
        }

        public void reloadCursor() {
            // Cleared first because the stored positions refer to rows of the old cursor.
            selectedPositions.clear();
            if (cursor != null) cursor.close();

            final String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
            };
            // Only rows whose MIME type is the one mapped to the "gif" extension, newest first.
            cursor = GifListFragment.this.i().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            "mime_type=?",
                            new String[]{
                                    MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension("gif")
                            }, "date_added DESC");
            idColumn = cursor.getColumnIndex(projection[0]);
            dataColumn = cursor.getColumnIndex(projection[1]);
        }

        @Override
        public int b(int position) {
            // Positions past the last cursor row are the footer (type 1); a() adds exactly one row
            // for it.
            return (position < cursor.getCount()) ? 0 : 1;
        }

        @Override
        public RecyclerView.y f(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(GifListFragment.this.e());
                View itemView = inflater.inflate(R.layout.layout_list_thumbnail, parent, false);
                return new ItemViewHolder(itemView);
            } else {
                LayoutInflater inflater = LayoutInflater.from(GifListFragment.this.e());
                View itemView = inflater.inflate(R.layout.layout_list_thumbnail_footer, parent, false);
                return new FooterViewHolder(itemView);
            }
        }

        @Override
        public void e(RecyclerView.y holder, int position) {
            if (b(position) == 0) {
                ItemViewHolder thumbnailHolder = (ItemViewHolder) holder;
                cursor.moveToPosition(position);

                ViewGroup.LayoutParams layoutParams = thumbnailHolder.itemLayout.getLayoutParams();
                layoutParams.height = layoutParams.width = thumbnailSize;
                thumbnailHolder.itemLayout.setLayoutParams(layoutParams);

                updateSelectionLabel(thumbnailHolder, position);

                thumbnailHolder.gifText.setVisibility(View.VISIBLE);

                // A holder being reused may still have a load running. Cancelling it keeps a late
                // result from landing on this cell, which shows black until the new load finishes.
                if (thumbnailHolder.loadTask != null) {
                    thumbnailHolder.loadTask.cancel(true);
                    thumbnailHolder.loadTask = null;
                }
                thumbnailHolder.thumbnail.setImageResource(android.R.color.black);

                thumbnailHolder.loadTask = new ThumbnailLoadTask(thumbnailHolder);
                thumbnailHolder.loadTask.execute(cursor.getString(idColumn));
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

                String countText =
                        String.format(
                                GifListFragment.this.p(R.string.files_fmt), cursor.getCount());

                footerViewHolder.countText.setText(countText);

                // Tapping the footer requeries the store, which also empties the selection, then
                // reports that to the observer.
                footerViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reloadCursor();

                        GifAdapter.this.a_5.a();
                        GifListFragment.this.recyclerView.i0(0);

                        GifListFragment.this.notifySelectionChanged();
                    }
                });
            }
        }

        @Override
        public int a() {
            return GifListFragment.this.I ? cursor.getCount() + 1 : 0;
        }

        /**
         * Hidden but still taking space when not selected; the third image tapped shows "3".
         */
        public final void updateSelectionLabel(ItemViewHolder holder, int position) {
            int selectedIndex = selectedPositions.indexOf(position);
            holder.selectedText.setText(String.valueOf(selectedIndex + 1));
            holder.selectedText.setVisibility(selectedIndex > -1 ? View.VISIBLE : View.INVISIBLE);
        }

        public final void refreshSelectedItems(Integer[] positions) {
            for (int position : positions) {
                ItemViewHolder holder = (ItemViewHolder) recyclerView.F(position);

                if (holder != null) {
                    updateSelectionLabel(holder, position);
                } else {
                    c(position);
                }
            }
        }

        @Override
        public void g(RecyclerView recyclerView) {
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Paths come back in tap order, not grid order.
         */
        public String[] getSelectedPaths() {
            ArrayList<String> result = new ArrayList<>();
            for (int selectedPos : selectedPositions) {
                cursor.moveToPosition(selectedPos);
                result.add(cursor.getString(dataColumn));
            }
            return result.toArray(new String[0]);
        }
    }
}
