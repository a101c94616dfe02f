package app.frame.source;

import app.graphics.ScaleMode;

/**
 * A frame source over a sized source, with an adjustable scale mode.
 */
public interface EditableSource extends FrameSource {

	public void close();
	
	void setScaleMode(ScaleMode scaleMode);
	
	ScaleMode getScaleMode();
	
	/**
	 * Get the original source.
	 * @return The original source of the editable source.
	 */
	SizedSource getSource();
}
