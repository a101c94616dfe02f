package app.frame.source;

/**
 * This is the base interface for all the different kinds of sources of frames.
 */
public interface FrameSource {

}
