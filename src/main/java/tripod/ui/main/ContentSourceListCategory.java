package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListCategory;

import tripod.ui.content.ContentManager;

/**
 * A source list category whose items show contents of one ContentManager.
 */
public class ContentSourceListCategory extends SourceListCategory {
    private ContentManager contentManager;

    public ContentSourceListCategory (String text) {
        super (text);
    }

    public void setContentManager (ContentManager contentManager) {
        this.contentManager = contentManager;
    }
    public ContentManager getContentManager () { return contentManager; }
}
