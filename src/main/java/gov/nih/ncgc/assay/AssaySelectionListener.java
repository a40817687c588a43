package gov.nih.ncgc.assay;

import java.util.EventListener;

/**
 * Notified when an assay is selected in an AssaySelectionComponent.
 */
public interface AssaySelectionListener extends EventListener {
    void assaySelected (AssaySelectionEvent e);
}
