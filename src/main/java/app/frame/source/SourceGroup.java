package app.frame.source;

/**
 * This is an interface for source that can combine multiple sources as a source.
 */
public interface SourceGroup extends SizedSource {
	
	/**
	 * The sized sources this group combines into one source.
	 */
	SizedSource[] getChildren();
}
