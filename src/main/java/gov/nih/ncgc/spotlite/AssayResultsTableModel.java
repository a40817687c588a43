package gov.nih.ncgc.spotlite;

import gov.nih.ncgc.assay.AssayResults;

import javax.swing.table.TableModel;

/**
 * Table of assay results fetched in batches: one row per sample. Rows beyond getRowCount become
 * available after nextBatch.
 */
public interface AssayResultsTableModel extends TableModel {
    AssayResults getAssayResults (int row);

    /**
     * Fetches the next batch of rows; false when all rows were already fetched.
     */
    boolean nextBatch ();
}
