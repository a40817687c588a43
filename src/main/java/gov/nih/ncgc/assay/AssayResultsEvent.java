/*
 * Event passed to AssayResultsListener.update, with the AssaySource as its source plus an optional
 * substance and results; whichever the chosen constructor omits stays null until set.
 */
package gov.nih.ncgc.assay;

import java.util.EventObject;

public class AssayResultsEvent extends EventObject {
    private Substance substance;
    private AssayResults results;

    public AssayResultsEvent (AssaySource source) {
        super (source);
    }

    public AssayResultsEvent (AssaySource source, Substance substance) {
        super (source);
        this.substance = substance;
    }

    public AssayResultsEvent (AssaySource source, AssayResults results) {
        super (source);
        this.results = results;
    }

    /**
     * AbstractAssaySource uses this form and creates one instance per listener notified.
     */
    public AssayResultsEvent (AssaySource source, Substance substance,
                              AssayResults results) {
        super (source);
        this.substance = substance;
        this.results = results;
    }

    public Substance getSubstance () { return substance; }
    public void setSubstance (Substance sub) { substance = sub; }

    public AssayResults getAssayResults () { return results; }
    public void setAssayResults (AssayResults results) {
        this.results = results;
    }
}
