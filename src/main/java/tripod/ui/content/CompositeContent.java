package tripod.ui.content;

import java.util.List;

/**
 * Content made of other contents. Implementations may reject content types they can't combine.
 */
public interface CompositeContent extends Content {
    /**
     * Add a Content instance to this composite.
     */
    public <E extends Content> void add (E content);
    
    /**
     * Returns a list of Content instances that comprise this composite.
     * Note that the returned list is intended to be read only and 
     * attempting to modify this list is not supported.
     */
    public List<? extends Content> getContents ();
}
