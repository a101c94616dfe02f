/*
 * Holds one media item's editable source, its animated flag, the directional, transformed and
 * repeated frame stages, its exporter and three frame-sequence layers as public fields, with no
 * behavior of its own.
 */
package app.media.holder;

import app.frame.impl.DirectionalFrames;
import app.frame.impl.RepeatedFrames;
import app.frame.impl.TransformedFrames;
import app.frame.source.EditableSource;
import app.frame.source.Exporter;
import app.frame.source.FrameSequence;

public class MediaHolder {
	public EditableSource sourceInfo;

	public boolean animated;

	public DirectionalFrames directionalFrames;
	public TransformedFrames renderer;
	public RepeatedFrames repeatedFrames;
	public Exporter exporter;

	public FrameSequence firstLayer;
	public FrameSequence secondLayer;
	public FrameSequence thirdLayer;
}
