/*
 * Source-list entry for a DataSource that can also carry a DataSourceLocator, and the two are kept
 * consistent: setLocator rejects a locator for a different data source, and setEntity drops the
 * locator whenever the entity changes. isReady is true only while a locator is held. The view is
 * built on the first getComponent call and reused after that.
 */
package tripod.ui.main;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import tripod.core.DataSource;
import tripod.core.Entity;
import tripod.core.client.DataSourceLocator;

public class DataSourceListItem extends EntitySourceListItem {
    private JComponent view;
    private DataSourceLocator locator;
    
    public DataSourceListItem (DataSource ds) {
	super (ds);
    }
    public DataSourceListItem (Icon icon, DataSource ds) {
	super (icon, ds);
    }
    public DataSourceListItem (DataSourceLocator locator) {
	super (locator.getDataSource ());
	this.locator = locator;
    }
    public DataSourceListItem (Icon icon, DataSourceLocator locator) {
	super (icon, locator.getDataSource ());
	this.locator = locator;
    }
    
    public void setLocator (DataSourceLocator locator) {
	// A null locator is accepted and simply clears the field, which makes isReady false.
	if (locator != null && !locator.getDataSource().equals(getEntity())) {
	    throw new IllegalArgumentException ("Invalid locator specified");
	}
	this.locator = locator;
    }
    public DataSourceLocator getLocator () { return locator; }
    public void setEntity (Entity ds) {
	if (ds == null) {
	    throw new IllegalArgumentException ("Entity is null");
	}
	// The comparison is by identity, so passing the same object again keeps the locator.
	if (ds != getEntity()) {
	    super.setEntity(ds);
	    locator = null; // reset locator
	}
    }
    public boolean isReady () { return locator != null; }
    JComponent createView () {
	DataSource ds = (DataSource)getEntity();
	if (locator == null) {
	    // re-open data source
	}
	
	JPanel pane = new JPanel ();	

	return pane;
    }
    public Component getComponent () {
	// Built once, so a locator set later does not rebuild an existing view.
	if (view == null) {
	    view = createView ();
	}
	return view;
    }
}
