package gov.nih.ncgc.assay;

import java.util.EventListener;

/**
 * Receives the results of an assay source one sample at a time.
 */
public interface AssayResultsListener extends EventListener {
    void update (AssayResultsEvent e);

    /**
     * A canceled listener gets no more events for its path.
     */
    boolean isCanceled ();
}
