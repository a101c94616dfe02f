/*
 * Shows every frame of one or more GIFs as a grid of square thumbnails, lets the user toggle
 * frames, and saves the chosen ones as JPEG files under the shared Pictures folder. onCreate
 * builds one IndexedSource over all paths passed in the "ed_sl" extra. The adapter's item count,
 * each thumbnail and each saved frame are read from that source. Taps and the select-all menu item
 * edit the adapter's selectedIndices list, then call updateSaveButton to show or hide the Save
 * label with the count. Each bound cell runs its own FrameLoadTask, and SaveFramesTask writes the
 * selection off the main thread; the decoder is closed by onDestroy, or by that task when it ends
 * if a save was still running when the screen went away.
 */
package com.bradeto.giftoaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.banner.BannerUtil;
import app.gif.ui.ProgressDialogHelper;
import app.frame.source.SizedSource;
import app.media.source.GifSource;
import app.media.source.IndexedSource;
import app.graphics.ItemTapListener;
import app.graphics.ScaleMode;
import app.graphics.Size;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the decoder, views, thumbnail size and latest save task as public fields that the inner
 * adapter and tasks read directly through the outer instance.
 */
public class GIFToPhotoActivity extends AppCompatActivity
{
    
    // Opened GIF decoder
    public IndexedSource gifDecoder;
    // The latest save, which closes the decoder itself if the screen is left while it runs
    public SaveFramesTask saveTask;
    
    // Ad for non-pro version
    public AdView adView;
    // TextView to show 'Save' button state
    public TextView saveTextView;
    // RecyclerView to show frames
    public RecyclerView recyclerView;
    // RecyclerView adapter
    public FrameAdapter adapter;
    // Size for thumbnail images
    public int thumbSize;
    
    
    /********************
     * Life cycle methods
     ********************/
    
    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        // The loop below iterates the "ed_sl" string array extra, so the starting intent must
        // supply it; without it getStringArrayExtra gives null and the for-each throws
        // NullPointerException.
        super.onCreate(savedInstanceState);
        
        // Set content view
        setContentView(R.layout.activity_gif_to_photo);
        
        // Get intent extra string
        String[] gifPaths = getIntent().getStringArrayExtra("ed_sl");
        
        // Open GIF decoder
        List<SizedSource> sources = new ArrayList<>();
        // One GifSource per path, kept in the order the paths were passed.
        for(String gifPath : gifPaths)
            sources.add(new GifSource(gifPath));
        // Adapter positions are used as frame indices into this source, and getItemCount reads its
        // frameCount, so the grid exists only once this object is built.
        gifDecoder = new IndexedSource(sources.toArray(new SizedSource[0]));
        gifDecoder.isReady();
        
        // Add 'upward' arrow in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        // Create and register views
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        adView = (AdView)findViewById(R.id.adView);
        saveTextView = (TextView)findViewById(R.id.saveTextView);
        
        // Calculate view related values
        thumbSize = BannerUtil.getScreenWidth(this) / BannerUtil.getScaleFactor(this);
        
        // Set RecyclerView
        adapter = new FrameAdapter();
        // The column count is the same divisor used for thumbSize, so nColumn cells of thumbSize
        // pixels fill the screen width; e.g. a width of 1080 and a factor of 3 gives three columns
        // of 360-pixel cells.
        int nColumn = BannerUtil.getScaleFactor(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, nColumn));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(true);
        // A tap toggles the position's membership in selectedIndices; the list is kept in tap
        // order, not frame order, which is why the save handler sorts a copy before writing.
        recyclerView.addOnItemTouchListener(new ItemTapListener(this, new ItemTapListener.OnItemClickListener()
        {
            
            // Process click event
            @Override
            public void onItemClick(
                    View view,
                    int position)
            {
                // Update selected indices
                int pos = adapter.selectedIndices.indexOf(position);
                // indexOf returns the slot in the list, not the frame index; remove(int) then
                // drops that slot, e.g. frame 7 stored at slot 2 removes slot 2 and leaves the
                // others.
                if(pos > -1)
                {
                    adapter.selectedIndices.remove(pos);
                    // Only this one cell is rebound, so the other thumbnails keep their loaded
                    // images instead of reloading.
                    adapter.refreshItems(new Integer[] {position});
                }
                else
                {
                    adapter.selectedIndices.add(position);
                    adapter.refreshItems(new Integer[] {position});
                }
                
                // Update 'Save' button
                updateSaveButton();
            }
            
        }));
        recyclerView.setAdapter(adapter);
        
        // Add listener to 'Save' button
        saveTextView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Ask for saving to gallery
                AlertDialog.Builder builder = new AlertDialog.Builder(GIFToPhotoActivity.this);
                builder.setTitle(R.string.dialog_save_frames_to_gallery_title);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        // A sorted copy is taken when Yes is pressed, so later taps cannot change
                        // what this save writes, and files are written in ascending frame order;
                        // e.g. taps on 5, 1, 3 save 1, 3, 5.
                        Integer[] indices = adapter.selectedIndices.toArray(new Integer[0]);
                        Arrays.sort(indices);
                        // saveTask keeps only the newest task; onDestroy checks this one to decide
                        // whether the decoder may be closed yet.
                        saveTask = new SaveFramesTask(indices);
                        saveTask.execute();
                    }
                    
                });
                // A null listener on No just dismisses the dialog without saving.
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
            
        });
        
        // Show Ad
        if(BannerUtil.isProVersionEnabled(this) == true)
            adView.setVisibility(View.GONE);
        else
        {
            adView.loadAd(BannerUtil.getAdRequest(this));
        }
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
        // Close decoder, unless a save still reads it
        if(gifDecoder != null && (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            // Closing is skipped while saveTask is pending or running, because its background loop
            // still reads frames from the decoder; SaveFramesTask.onPostExecute closes it instead
            // once isDestroyed() is true.
            gifDecoder.close();
            gifDecoder = null;
        }
        super.onDestroy();
    }
    
    
    /********************
     * Option menu methods
     ********************/
    
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_gif_to_photos, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate arrives as android.R.id.home and is handled like Back.
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        switch(id)
        {
            // Works as a toggle: with any frame selected it clears them all, otherwise it selects
            // 0 to getItemCount()-1; e.g. 2 of 40 selected clears both, none selected selects all
            // 40.
            case R.id.action_select_all:
                if(adapter.selectedIndices.size() > 0)
                {
                    // notifyDataSetChanged rebinds every visible cell through onBindViewHolder,
                    // which also restarts each cell's thumbnail load.
                    adapter.selectedIndices.clear();
                    // Notify observers that all items changed
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    adapter.selectedIndices.clear();
                    for(int i = 0; i < adapter.getItemCount(); i++)
                        adapter.selectedIndices.add(i);
                    // Notify observers that all items changed
                    adapter.notifyDataSetChanged();
                }
                // Keeps the Save label in step with the new count after either branch.
                updateSaveButton();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    /********************
     * Private methods
     ********************/
    
    // Update 'Save' button
    public final void updateSaveButton()
    {
        int nSelected = adapter.selectedIndices.size();
        // A count of 0 hides the label, so Save cannot be pressed with an empty selection; e.g. 3
        // selected shows the save text followed by "(3)".
        if(nSelected > 0)
        {
            saveTextView.setText(String.format("%s (%d)", getString(R.string.save_capital), nSelected));
            saveTextView.setVisibility(View.VISIBLE);
        }
        else
            saveTextView.setVisibility(View.GONE);
    }
    
    
    /********************
     * FrameViewHolder inner class
     ********************/
    
    public class FrameViewHolder extends RecyclerView.ViewHolder
    {
        
        // Task for loading frame image
        public FrameLoadTask loadTask;
        
        // Subviews
        public View itemLayout;
        public ImageView imageView;
        public TextView indexText;
        public View checkMark;
        
        
        // Constructor
        public FrameViewHolder(
                View itemView)
        {
            super(itemView);
            
            itemLayout = itemView.findViewById(R.id.itemLayout);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            indexText = (TextView)itemView.findViewById(R.id.indexTextView);
            checkMark = itemView.findViewById(R.id.checkMarkView);
        }
        
    }
    
    
    /********************
     * FrameAdapter inner class
     ********************/
    
    public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        
        // Indices of selected frames
        public List<Integer> selectedIndices;
        
        
        // Constructor
        public FrameAdapter()
        {
            selectedIndices = new ArrayList<>();
            selectedIndices.clear();
        }
        
        // ViewHolder creation
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType)
        {
            // attachToRoot is false because RecyclerView attaches the returned view to the parent
            // itself.
            View view = LayoutInflater.from(GIFToPhotoActivity.this).inflate(R.layout.layout_list_frame, parent, false);
            return new FrameViewHolder(view);
        }
        
        // ViewHolder binding
        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder,
                int position)
        {
            // Update layout
            FrameViewHolder frameHolder = (FrameViewHolder)holder;
            // Every cell is forced to a thumbSize by thumbSize square, matching the column width
            // worked out in onCreate.
            ViewGroup.LayoutParams layoutParams = frameHolder.itemLayout.getLayoutParams();
            layoutParams.width = layoutParams.height = thumbSize;
            frameHolder.itemLayout.setLayoutParams(layoutParams);
            
            // Bind view
            bindItem(frameHolder, position);
            
            // Load image
            if(frameHolder.loadTask != null)
            {
                // A recycled holder may still carry a load for its previous position; cancelling
                // it means that late bitmap goes to onCancelled instead of onPostExecute, so it
                // never lands on this cell.
                frameHolder.loadTask.cancel(true);
                frameHolder.loadTask = null;
            }
            // A black placeholder shows until the new frame is decoded.
            frameHolder.imageView.setImageResource(android.R.color.black);
            (frameHolder.loadTask = new FrameLoadTask(frameHolder)).execute(position);
        }
        
        // Item count
        @Override
        public int getItemCount()
        {
            // One cell per frame the decoder reports.
            return gifDecoder.frameCount;
        }
        
        // Refresh items
        public final void refreshItems(
                Integer[] indices)
        {
            // A visible holder is rebound in place, which updates only the label and check mark
            // and keeps the image; an off-screen index goes through notifyItemChanged so
            // RecyclerView rebinds it when needed.
            for(int index : indices)
            {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                if(holder != null)
                    bindItem((FrameViewHolder)holder, index);
                else
                    notifyItemChanged(index);
            }
        }
        
        // Bind index label and check mark
        public final void bindItem(
                FrameViewHolder frameHolder,
                int position)
        {
            // Update index label
            int markIndex = selectedIndices.indexOf(position);
            // Labels are 1-based: position 0 shows "1". markIndex is only compared with -1 to pick
            // the check mark's visibility.
            frameHolder.indexText.setText(String.valueOf(position + 1));
            
            // Update check mark
            frameHolder.checkMark.setVisibility(markIndex > -1 ? View.VISIBLE : View.INVISIBLE);
        }
        
    }
    
    
    /********************
     * FrameLoadTask inner class
     ********************/
    
    public class FrameLoadTask extends AsyncTask<Integer, Integer, Bitmap>
    {
        
        // Holder
        public FrameViewHolder holder;
        
        
        // Constructor
        public FrameLoadTask(
                FrameViewHolder holder)
        {
            this.holder = holder;
        }
        
        // Runs on background thread
        @Override
        public Bitmap doInBackground(
                Integer... indices)
        {
            // When cancelled before starting, the decode is skipped and null returned;
            // onPostExecute treats null as nothing to show.
            if(isCancelled() == true)
                return null;
            // execute passes the single adapter position, decoded here to fill a thumbSize square
            // with aspect-fill scaling.
            return gifDecoder.renderFrame(indices[0], new Size(thumbSize, thumbSize), ScaleMode.aspectFill);
        }
        
        // Runs on main thread
        @Override
        public void onPostExecute(
                Bitmap result)
        {
            // A null bitmap leaves the black placeholder in place.
            if(result == null)
                return;
            
            // Set bitmap
            holder.imageView.setImageBitmap(result);
        }
        
    }
    
    
    /********************
     * SaveFramesTask inner class
     ********************/
    
    public class SaveFramesTask extends AsyncTask<Integer, Integer, Boolean>
    {
        
        // Progress dialog
        public final ProgressDialogHelper progressDialog = new ProgressDialogHelper();
        // List of frame indices to save
        public Integer[] indices;
        
        
        // Constructor
        public SaveFramesTask(
                Integer[] indices)
        {
            // indices arrives sorted from the Save dialog handler; its length is the progress
            // maximum and the total shown in the message.
            this.indices = indices;
        }
        
        // Set up UI
        @Override
        public void onPreExecute()
        {
            // Show progress dialog
            progressDialog.createDialog(GIFToPhotoActivity.this);
            progressDialog.progressBar.setMax(indices.length);
            progressDialog.showDialog();
        }
        
        // Runs on background thread
        @Override
        public Boolean doInBackground(
                Integer... nothing)
        {
            // Get directory
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFToaster");
            // Files go to a GIFToaster folder inside the shared Pictures directory, created here
            // before any file is opened in it.
            BannerUtil.ensureDirectory(dir);
            
            // Get date
            String date = BannerUtil.formatDate("yyyyMMdd_HHmmss");
            
            // Save bitmaps to gallery
            for(int i = 0; i < indices.length; )
            {
                // Send progress
                publishProgress(++i);
                
                // Get frame image
                Bitmap image = gifDecoder.frameAt(indices[i - 1]);
                // publishProgress(++i) already advanced i, so indices[i - 1] is the current frame
                // and progress reads 1 to n; e.g. the first pass reports 1 and reads indices[0]. A
                // null frame is skipped but has already been counted in the progress.
                if(image == null)
                    continue;
                
                // Save to gallery
                try
                {
                    // Create output stream
                    File file = new File(dir, String.format("%s_%d.jpg", date, indices[i - 1] + 1));
                    // Every file in one save shares the timestamp taken before the loop and ends
                    // in the 1-based frame number, e.g. frame index 4 becomes <date>_5.jpg.
                    FileOutputStream stream = new FileOutputStream(file);
                    // JPEG quality is 95; the media scanner broadcast is sent only when compress
                    // reports success, so the gallery hears only of files that were written.
                    if(image.compress(Bitmap.CompressFormat.JPEG, 95, stream) == true)
                    {
                        // Notify of addition to system
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        sendBroadcast(intent);
                    }
                    stream.close();
                }
                catch(Exception error)
                {
                    // Any exception ends the whole loop, so later frames are not written, and the
                    // toast reports failure.
                    return false;
                }
            }
            
            // Skipped null frames still count as success here.
            return true;
        }
        
        // Update progress
        @Override
        public void onProgressUpdate(
                Integer... values)
        {
            // Update progress
            int progress = values[0];
            progressDialog.progressBar.setProgress(progress);
            // Shows e.g. "3 / 10" as the third of ten frames starts.
            String progressText = String.format("%d / %d", values[0], indices.length);
            progressDialog.messageView.setText(progressText);
        }
        
        // Runs on main thread
        @Override
        public void onPostExecute(
                Boolean success)
        {
            // Hide progress dialog
            progressDialog.hideDialog();
            
            // The screen was left during the save, and onDestroy left the decoder to this task.
            if(isDestroyed())
            {
                // isDestroyed() belongs to the activity; when onDestroy ran while this task was
                // active it left the decoder open, so the task closes it here after its last read.
                gifDecoder.close();
                gifDecoder = null;
            }
            
            // Show the result
            Toast toast = Toast.makeText(GIFToPhotoActivity.this, success ? R.string.toast_save_to_gallery_succeeded : R.string.toast_save_to_gallery_failed, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        
    }
    
}
