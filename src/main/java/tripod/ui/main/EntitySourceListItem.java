/*
 * Source-list entry bound to an Entity and labeled with the entity's name when it is constructed.
 * This base returns no component and ignores property changes; subclasses such as
 * DataSourceListItem supply a view.
 */
package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.Icon;

import tripod.core.Entity;

public class EntitySourceListItem extends SourceListItem implements PropertyChangeListener {
    private static final Logger logger = Logger.getLogger
    (EntitySourceListItem.class.getName());
    
    private Entity entity;

    public EntitySourceListItem (Entity entity) {
	this (null, entity);
    }

    public EntitySourceListItem (Icon icon, Entity entity) {
        // The label is read from the entity only here; setEntity leaves it unchanged.
        super (entity.getName(), icon);
        this.entity = entity;
    }

    public Entity getEntity () { return entity; }
    public void setEntity (Entity entity) { this.entity = entity; }

    public Component getComponent () { return null; }

    public void propertyChange (PropertyChangeEvent e) {
    }
}
