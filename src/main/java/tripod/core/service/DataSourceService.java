package tripod.core.service;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A data source end point, server or client, that reports its state as property changes.
 */
public interface DataSourceService extends Serializable {
    void addPropertyChangeListener (PropertyChangeListener l);
    void addPropertyChangeListener (String prop, PropertyChangeListener l);
    void removePropertyChangeListener (PropertyChangeListener l);
    void removePropertyChangeListener (String prop, PropertyChangeListener l);
}
