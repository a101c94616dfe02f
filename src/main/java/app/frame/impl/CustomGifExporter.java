/*
 * Exports a frame sequence as a GIF on a background AsyncTask, driving a GifWriter directly by
 * setting its fields. The task shows the listener's progress dialog, opens the output stream, and
 * writes the GIF89a header. For each frame it resizes the frame with aspect fill, sets its delay,
 * and adds it. It then writes the trailer, clears the writer's state, and closes the stream. The
 * listener gets progress for each index and finally a result map, or null.
 */
package app.frame.impl;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bradeto.giftoaster.EditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.banner.BannerUtil;
import app.frame.source.Exporter;
import app.frame.source.FrameSequence;
import app.frame.source.FrameSource;
import app.gif.writer.GifWriter;
import app.graphics.ScaleMode;
import app.graphics.Size;

public class CustomGifExporter implements Exporter {
	
	public FrameSequence source;
	
	public CustomGifExporter(FrameSource source) {
		this.source = (FrameSequence)source;
	}

	@Override
	public void export(String path, Size size, ProgressListener listener) {
		// Each call starts a new task. The listener must be an
		// EditActivity.ExportDialog.ExportResultListener, because onPreExecute casts it.
		CustomGifExportTask task = new CustomGifExportTask(path, size, listener);
		task.execute();
	}
	
	public class CustomGifExportTask extends AsyncTask<Integer, Integer, Object> {

		public Size size;
		public String path;
		public ProgressListener listener;
		
		public CustomGifExportTask(String path, Size size, ProgressListener listener) {
			this.size = size;
			this.path = path;
			this.listener = listener;
		}
		
		@Override
		public void onPreExecute() {
			((EditActivity.ExportDialog.ExportResultListener) listener).progressDialog.createDialog(((EditActivity.ExportDialog.ExportResultListener) listener).exportDialog.activity);
			((EditActivity.ExportDialog.ExportResultListener) listener).progressDialog.showDialog();
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			listener.onProgress(values[0], values[1]);
		}

		@Override
		public Object doInBackground(Integer... params) {
			FileOutputStream fos = null;
			try {
				// If the file cannot be opened, the task returns null before any progress is
				// reported.
				fos = new FileOutputStream(new File(path));
			} catch (Exception ex) {
				return null;
			}
			
			double duration = 0;
			int exportFrameCount = 0;
			int totalFrameCount = source.getFrameCount();
			GifWriter gifWriter = new GifWriter();
			gifWriter.output = fos;
			boolean headerWritten = false;
			try {
				gifWriter.writeHeader("GIF89a");
				headerWritten = true;
			} catch (IOException ex) {
			}
			// If the header fails, open stays false, so the trailer and buffer reset below are
			// skipped.
			gifWriter.open = headerWritten;
			gifWriter.loopCount = 0;
			
			for (int i = 0; i < totalFrameCount; i++) {
				// The try is inside the loop, so an exception from one frame drops only that frame
				// and the loop goes on.
				try {
					publishProgress(i, totalFrameCount);
					
					Bitmap image = source.frameAt(i);
					if (image == null) {
						continue;
					}
					if (image.getWidth() != size.width || image.getHeight() != size.height) {
						image = BannerUtil.resizeBitmap(image, size.width, size.height, ScaleMode.aspectFill);
					}
					// The resize result is checked again before it is used.
					if (image == null) {
						continue;
					}
					double frameDuration = source.frameDuration(i);
					// The delay is in hundredths of a second and is truncated to an int before the
					// integer division. For example, 0.1 s gives 100 / 10 = 10, and any duration
					// under 0.01 s gives 0.
					gifWriter.frameDelay = (int)(1000 * frameDuration) / 10;
					// Only frames that addFrame accepts count toward the duration and the exported
					// frame count.
					if (gifWriter.addFrame(image)) {
						duration += frameDuration;
						exportFrameCount += 1;
					}
				} catch (Exception ex) {
					
				}
			}
			
			// Write the GIF trailer and release the writer's buffers.
			if (gifWriter.open) {
				gifWriter.open = false;
				try {
					gifWriter.output.write(59);
					gifWriter.output.flush();
				} catch (IOException ex) {
					// Without its trailer the file is not a whole GIF, so the export fails.
					exportFrameCount = 0;
				}
				gifWriter.output = null;
				gifWriter.currentImage = null;
				gifWriter.pixels = null;
				gifWriter.indexedPixels = null;
				gifWriter.colorTable = null;
				// firstFrame is set back so the writer's per-file state starts fresh.
				gifWriter.firstFrame = true;
			}
			// The stream is closed whether or not the header and the trailer were written.
			try {
				fos.close();
			} catch (IOException ex) {
			}
			
			// If no frame was accepted, or the trailer was not written, the result is null even
			// though a file may already exist at path.
			if (exportFrameCount > 0) {
				Map<String, String> resultData = new HashMap<String, String>();
				resultData.put("rs_fp", path);	//	resultFilePath
				resultData.put("rs_fs", String.valueOf(new File(path).length()));	//	resultFileSize
				resultData.put("rs_efc", String.valueOf(exportFrameCount));	//	exportFrameCount
				resultData.put("rs_tfc", String.valueOf(totalFrameCount));	//	totalFrameCount
				// Duration is the sum of source durations over accepted frames only.
				resultData.put("rs_dr", String.valueOf(duration));	//	duration
				resultData.put("rs_w", String.valueOf(size.width));
				resultData.put("rs_h", String.valueOf(size.height));
				return resultData;
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Object result) {
			// On the UI thread, null reaches the listener on every failure path.
			listener.onFinished((Map<String, String>)result);
		}
		
	}
}
