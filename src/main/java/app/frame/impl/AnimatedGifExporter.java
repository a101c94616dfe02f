/*
 * Exports a frame sequence to a file on a background AsyncTask. The task first shows the
 * listener's progress dialog. It then reads each frame from the source, resizes it to the target
 * size with aspect fill, and feeds it to a jcodec AndroidSequenceEncoder running at a fixed 30
 * frames per second. Each source frame is repeated until the output timeline catches up with the
 * summed source durations. The listener gets a progress call for each frame, then a result map, or
 * null if nothing was exported or an exception was thrown.
 */
package app.frame.impl;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bradeto.giftoaster.EditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.banner.BannerUtil;
import app.frame.source.Exporter;
import app.frame.source.FrameSequence;
import app.frame.source.FrameSource;
import app.graphics.ScaleMode;
import app.graphics.Size;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.Rational;

public class AnimatedGifExporter implements Exporter {

	public FrameSequence source;

	public AnimatedGifExporter(FrameSource source) {
		// The constructor throws ClassCastException unless the source is also a FrameSequence.
		this.source = (FrameSequence) source;
	}

	@Override
	public void export(String path, Size size, ProgressListener listener) {
		// Each call starts a new task, and onPreExecute casts the listener to
		// EditActivity.ExportDialog.ExportResultListener.
		AnimatedGifExportTask task = new AnimatedGifExportTask(path, size, listener);
		task.execute();
	}

	public class AnimatedGifExportTask extends AsyncTask<Integer, Integer, Object> {

		public String path;
		public Size size;
		public ProgressListener listener;

		public AnimatedGifExportTask(String path, Size size, ProgressListener listener) {
			this.path = path;
			this.size = size;
			this.listener = listener;
		}

		@Override
		public void onPreExecute() {
			((EditActivity.ExportDialog.ExportResultListener) listener).progressDialog.createDialog(((EditActivity.ExportDialog.ExportResultListener) listener).exportDialog.activity);
			((EditActivity.ExportDialog.ExportResultListener) listener).progressDialog.showDialog();
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// Values come in pairs from publishProgress: the current index and the total frame
			// count.
			listener.onProgress(values[0], values[1]);
		}

		@Override
		public Object doInBackground(Integer... params) {
			try{
								
				File outputFile = new File(path);
				AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(new FileChannelWrapper(new FileOutputStream(outputFile).getChannel()),
						new Rational(30, 1));
				
				int totalFrameCount = source.getFrameCount();
				// Both timelines are in seconds: ofd for output, tfd for source. Because each loop
				// compares running totals, rounding is carried forward and does not pile up from
				// frame to frame. For example, a 0.1 s frame is written about three times at 1/30
				// s each.
				double ofd = 0;
				double tfd = 0;
				int outputFrameCount = 0;
				final double GIF_FRAME_DURATION = 1.0 / 30;
				
				for (int i = 0; i < totalFrameCount; i++) {
					
					publishProgress(i, totalFrameCount);
					
					Bitmap image = source.frameAt(i);					
					// A skipped null frame adds nothing to tfd, so its duration is dropped from
					// the output.
					if(image == null){
						continue;
					}
					
					if (image.getWidth() != size.width
							|| image.getHeight() != size.height) {
						image = BannerUtil.resizeBitmap(image, size.width,
								size.height, ScaleMode.aspectFill);
					}
					
					tfd += source.frameDuration(i);
					
					// Repeat the frame until the output timeline catches up with the source timeline.
					while (ofd < tfd) {
						encoder.encodeImage(image);
						ofd += GIF_FRAME_DURATION;
					}
					
					// This counts source frames, not repeats, so it also counts a frame whose loop
					// wrote nothing.
					outputFrameCount++;					
				}
				
				// The encoder is finished before the file length is read into the result.
				encoder.finish();
				
				// With zero frames the result is null, even though the file was already created at
				// path.
				if(outputFrameCount > 0){
					Map<String, String> resultData = new HashMap<String, String>();
					resultData.put("rs_fp", path);	//	resultFilePath
					resultData.put("rs_fs", String.valueOf(new File(path).length()));	//	resultFileSize
					resultData.put("rs_efc", String.valueOf(outputFrameCount));	//	exportFrameCount
					resultData.put("rs_tfc", String.valueOf(totalFrameCount));	//	totalFrameCount
					// Duration is the output timeline, which can run up to one 1/30 s step past
					// the summed source durations.
					resultData.put("rs_dr", String.valueOf(ofd));	//	duration
					resultData.put("rs_w", String.valueOf(size.width));
					resultData.put("rs_h", String.valueOf(size.height));
					
					return resultData;
				}
			}catch(Exception ex){
				//	do nothing					
			}
			
			// This is reached on zero frames or on any caught exception, so the listener gets null
			// in both cases.
			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			listener.onFinished((Map<String, String>) result);
		}

	}
}
