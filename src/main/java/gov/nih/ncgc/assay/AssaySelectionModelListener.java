package gov.nih.ncgc.assay;

import java.util.EventListener;

/**
 * Notified when nodes are inserted into or updated in an AssaySelectionModel.
 */
public interface AssaySelectionModelListener extends EventListener {
    void selectionModelChanged (AssaySelectionModelEvent e);
}
