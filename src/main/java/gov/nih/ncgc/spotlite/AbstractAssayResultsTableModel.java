/*
 * Swing table model that lays out one row per assay result: column 0 holds the substance, 1 the
 * activity score, 2 the outcome, and one further column per result type of the assay. setAssay
 * must run before rows are added, since it builds the columns, the tid-to-column and column-to-tid
 * maps and a per-column value histogram. addAssayResults then fills a row, bumps the histograms
 * and keeps the AssayResults object in a list whose index matches the table row. Subclasses supply
 * batched fetching.
 */
package gov.nih.ncgc.spotlite;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.Substance;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public abstract class AbstractAssayResultsTableModel 
    extends DefaultTableModel implements AssayResultsTableModel {
    protected Assay assay;
    protected int[] tidMap = new int[0]; // tid -> column
    protected int[] colMap = new int[0]; // column -> tid
    /**
     * Histograms exist only for the score, outcome and Int or Float result columns; other entries
     * stay null, which addAssayResults uses to skip counting and getColumnSummary passes back as
     * is.
     */
    protected Map<Object, Integer>[] profiles; // column -> histogram
    protected Vector<AssayResults> results = new Vector<AssayResults>(); 

    public AbstractAssayResultsTableModel () {}
    public AbstractAssayResultsTableModel (Assay assay) {
        setAssay (assay);
    }
    
    public void setAssay (Assay assay) {
        // 0-th column is substance, 1-st is activity score, 2-nd is outcome
        profiles = (Map<Object, Integer>[])
            new Map[assay.getResultSize()+3]; 
        profiles[1] = Collections.synchronizedMap
            (new HashMap<Object, Integer>()); // activity score
        profiles[2] = Collections.synchronizedMap
            (new HashMap<Object, Integer>()); // outcome
        
        addColumn ("Substance");
        addColumn ("Activity Score");
        addColumn ("Activity Outcome");
        
        // Sized by result count plus one so tids up to getResultSize() index it directly; a larger
        // tid would throw.
        tidMap = new int[assay.getResultSize()+1];
        for (int i = 0; i < tidMap.length; ++i)
            tidMap[i] = -1;
        colMap = new int[profiles.length];
        for (int i = 0; i < colMap.length; ++i)
            colMap[i] = -1;

        for (Enumeration<ResultType> result = assay.getResults();
             result.hasMoreElements();) {
            ResultType rt = result.nextElement();
            int tid = rt.getTID();
            // The next column index is the current column count, so with tids 1 and 2 the results
            // land in columns 3 and 4, giving tidMap[1]=3, tidMap[2]=4, colMap[3]=1 and
            // colMap[4]=2.
            int col = getColumnCount();

            tidMap[tid] = col;
            colMap[col] = tid;

            switch (rt.getType()) {
            case Int:
            case Float:
                profiles[col] = Collections.synchronizedMap
                    (new HashMap<Object, Integer>()); break;
            }
            
            String title = rt.getName();
            switch (rt.getUnit()) {
            case percent:
                title += " [%]"; break;
            case none: case unspecified: break;
            default:
                title += " [" + rt.getUnit() + "]";
            }
            addColumn (title);
        }
        this.assay = assay;
    }

    public Class getColumnClass (int col) {
        switch (col) {
        case 0: return Substance.class;
        case 1: return Integer.class;
        case 2: return AssayResults.Outcome.class;
        default:
            // Result columns map back through colMap to their ResultType; types other than Int,
            // Float, Bool and String fall through to AssayData.
            ResultType rt = assay.getResult(colMap[col]);
            switch (rt.getType()) {
            case Int: return Integer.class;
            case Float: return Double.class;
            case Bool: return Boolean.class;
            case String: return String.class;
            }
            return AssayData.class;
        }
    }
    
    public Assay getAssay () { return assay; }
    public boolean isCellEditable (int row, int col) { return false; }
    public Map<Object, Integer> getColumnSummary (int col) {
        return profiles[col];
    }
    public AssayResults getAssayResults (int row) {
        return results.get(row);
    }
    public Enumeration<AssayResults> getAssayResults () {
        return results.elements();
    }

    public void addAssayResults (AssayResults ar) {
        Object[] row = new Object[getColumnCount()];
        row[0] = ar.getSubstance();

        row[1] = ar.getRank();
        increment (profiles[1], ar.getRank());

        row[2] = ar.getOutcome();
        increment (profiles[2], ar.getOutcome());
            
        Enumeration<AssayData> data = ar.getData();
        // c only bounds how many data items are read; the target cell comes from each item's tid
        // via tidMap, and result columns with no data stay null.
        for (int c = 3; c < row.length && data.hasMoreElements(); ++c) {
            AssayData ad = data.nextElement();
            int tid = ad.getTID();
            int column = tidMap[tid];
            if (profiles[column] != null) { // numeric result
                increment (profiles[column], ad.getValue());
            }

            // Columns typed as AssayData keep the whole object, while the others store just its
            // value so the cell matches getColumnClass.
            row[column] = getColumnClass(column).isAssignableFrom
                (AssayData.class) ? ad : ad.getValue();
        }

        addRow (row);
        // Added right after addRow so index i in results stays the same entry as table row i.
        results.add(ar);
    }

    protected static void increment 
        (Map<Object, Integer> histogram, Object key) {
        // Null values are not counted; otherwise the count for the key rises by one, so ranks 40,
        // 40, 75 give {40=2, 75=1}.
        if (key != null) {
            Integer cnt = histogram.get(key);
            histogram.put(key, 1 + (cnt != null ? cnt.intValue() : 0));
        }
    }

    public abstract int getBatchSize ();
    /*
     * retrieve data in batch.
     */
    public abstract boolean nextBatch ();
    public abstract boolean nextBatch (Collection<String> sids);
    public abstract void finish ();
    public abstract boolean allRowsFetched ();
}
