/*
 * Ties an XRef to a source list entry and loads the content shown for it on demand. When the item
 * holds its own Content, loading goes to that; otherwise each child item loads its own. The loaded
 * flag stops repeat loads unless a load is forced.
 */
package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListItem;

import java.util.logging.Logger;

import javax.swing.Icon;

import tripod.core.XRef;
import tripod.ui.content.Content;
import tripod.ui.content.ContentManager;

/**
 * SourceListItem encapsulating a given XRef
 *
 */
public class XRefSourceListItem extends ContentSourceListItem {
  private static final Logger logger =
           Logger.getLogger(XRefSourceListItem.class.getName());
  
	private XRef xref;
	private ContentManager contentManager;
	private boolean deletionAllowed = true;
	
	public XRefSourceListItem(String name) {
		this (null, name, null);
	}
	
	/**
	 * The label comes from the xref's name, so xref must not be null here.
	 */
	public XRefSourceListItem (Icon icon, XRef xref) {
		this (icon, xref.getName(), xref);
	}
	
	public XRefSourceListItem (Icon icon, String name, XRef xref) {
		super(name, icon);
		this.xref = xref;
		setEditable(true);
	}
	
	/**
	 * The xref is also handed to the content, so neither argument may be null.
	 */
	public XRefSourceListItem (XRef xref, Content content) {
	  super (content);
	  setText (xref.getName());
	  this.xref = xref;
	  content.setXRefs(xref);
	  setEditable(true);
	}
	
	public XRef getXRef(){
		return xref;
	}

	public void setContentManager (ContentManager contentManager) {
	  this.contentManager = contentManager;
	}
	
	public ContentManager getContentManager () {
	  return (contentManager);
	}
	
	public void setDeletionAllowed(boolean value){
		this.deletionAllowed = value;
	}
	
	public boolean isDeletionAllowed(){
		return deletionAllowed;
	}

	@Override
	public void load (boolean force) {
	  // Once loaded, calls do nothing unless force is true.
	  if (!isLoaded() || force) {
      if (getContent() != null) {//the list item has a single content
        getContent().load();
      } else { //the list item represents a list of other list items which in turn have associated content
        for (SourceListItem child : getChildItems()) {
          // Every child must be a ContentSourceListItem, or this cast throws.
          ContentSourceListItem childItem = (ContentSourceListItem) child;
          childItem.load();
        }
      }
      setLoaded(true);
	  }
	}
}
