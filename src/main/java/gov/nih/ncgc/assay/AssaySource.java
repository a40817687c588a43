package gov.nih.ncgc.assay;

/**
 * A provider of assays: a named tree of assay paths (the selection model) whose results are
 * delivered to listeners. A path is an Assay[] from the top level down to the leaf assay.
 */
public interface AssaySource {
    String getName ();
    AssaySelectionModel getSelectionModel ();

    /**
     * Fetches the results of the leaf of path and passes each one to the listeners registered for
     * path and to the global listeners.
     */
    void getAssayResults (Assay[] path) throws Exception;

    void addAssayResultsListener (Assay[] path, AssayResultsListener l);
    void removeAssayResultsListener (Assay[] path, AssayResultsListener l);
}
