package gov.nih.ncgc.assay;

/**
 * Accepts or rejects the results of one sample.
 */
public interface AssayResultsFilter {
    boolean evaluate (AssayResults results);
}
