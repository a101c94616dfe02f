package app.frame.source;

import java.util.Map;

import app.graphics.Size;

/**
 * This interface is an asynchronous frame exporter.
 */
public interface Exporter extends FrameSource {

	/**
	 * This is a listener when the exporter reports the progress.
	 */
	public interface ProgressListener {

		void onProgress(int iteration, int max);

		void onFinished(Map<String, String> result);
	}

	/**
	 * Export the frames to a specified path asynchronously.
	 * @param path The path to export to.
	 * @param size The size to use in export.
	 * @param listener The progress listener to listen on the progress events.
	 */
	public void export(String path, Size size, ProgressListener listener);
}
