/*
 * Event whose source is an AssaySelectionComponent and which may carry the selected node path;
 * getSelectedPath returns null after the one-argument constructor.
 */
package gov.nih.ncgc.assay;

import java.util.EventObject;

public class AssaySelectionEvent extends EventObject {
    private AssaySelectionNode[] path;

    public AssaySelectionEvent (AssaySelectionComponent source) {
        super (source);
    }
    
    public AssaySelectionEvent (AssaySelectionComponent source, AssaySelectionNode[] path) {
        super (source);
        this.path = path;
    }

    public AssaySelectionNode[] getSelectedPath () { return path; }
}
