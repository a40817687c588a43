/*
 * Loads PubChem bioassay results from a local Oracle database instead of over the network.
 * getAssayResults opens a lazily created connection and runs two queries. The first query builds a
 * map of substances, keyed by compound id, with their SMILES structures. The second query fetches
 * the assay's gzipped comma-separated data blob, which processBioassay parses row by row into
 * AssayResults. processBioassay also assembles dose-response curves from per-concentration columns
 * and hands each row to fireAssayResultsUpdate together with its substance.
 */
package gov.nih.ncgc.assay.sources;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayDataDoseResponseHill4p;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.Substance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class PubChemLocalAssaySource extends PubChemAssaySource {
    private static final long serialVersionUID = 12242007L;
    
    public static final String NAME = "PubChemLocal";
    /**
     * Connection string for the local database that getAssayResults connects to on first use.
     */
    private static final String DBURL =
        "jdbc:oracle:thin:chemuser/password@probe.example:1521:probedb";
    
    static {
        // Registers the Oracle JDBC driver when the class loads; a failure is only printed, so any
        // problem surfaces later, at getConnection.
        try {
            Class.forName ("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Transient, so a deserialized instance starts with null and reconnects on its next
     * getAssayResults call; one connection is reused across calls.
     */
    protected transient Connection con = null;
    
    public PubChemLocalAssaySource () {
        super (NAME, "");
    }

    /**
     * Takes the full path of assays from the root to the one of interest, reads only its last
     * element, and delivers results through processBioassay's update events rather than a return
     * value.
     */
    public void getAssayResults (Assay[] path) throws Exception {
        /*
         * path should contain the full path to the assay of interest
         */

        if (con == null) {
            con = DriverManager.getConnection(DBURL);
        }
        
        // Keyed by the SID string, which is set to the compound id, so processBioassay can look
        // substances up by each row's CID column.
        Map<String, Substance> substances = new HashMap<String, Substance> ();
        Assay assay = path[path.length-1];
        PreparedStatement pstm = null;
        ResultSet rset = null;
        try {
            pstm = con.prepareStatement
                ("select b.cid, a.iso_smiles from "
                 +"pc_compound_simple a, "
                 +"pc_bioassay_simple b "
                 +"where b.aid = ? and a.cid = b.cid");
            pstm.setInt(1, assay.getAID());
            
            System.out.println("downloading compounds for assay "+assay);
            rset = pstm.executeQuery();
            while (rset.next()) {
                long cid = rset.getLong(1);
                String smiles = rset.getString(2);
                Substance sub = new Substance (cid);
                // The compound id serves as both the Substance id and its SID string here; this is
                // what makes the CID lookup in processBioassay match.
                sub.setSID(String.valueOf(cid));
                sub.setStructure(smiles, "smiles");
                substances.put(sub.getSID(), sub);
            }
            rset.close();
            pstm.close();
            System.out.println(substances.size()+" unique substances!");
            
            // The assay's data is one binary column per AID; it is assumed to be gzip-compressed
            // CSV, as processBioassay decodes it.
            pstm = con.prepareStatement
                ("select data from pc_bioassay_data where aid = ?");
            pstm.setInt(1, assay.getAID());
            rset = pstm.executeQuery();
            // Only the first matching row is read; if the AID has no row or a null blob, nothing
            // is parsed and no results are fired.
            if (rset.next()) {
                InputStream is = rset.getBinaryStream(1);
                if (is != null) {
                    processBioassay (path, substances, is);
                }
            }
        }
        finally {
            // Closes the second query's result set and statement, or the first's if an exception
            // came before they were reassigned; the first pair is closed explicitly on the normal
            // path.
            if (rset != null) {
                rset.close();
            }
            if (pstm != null) {
                pstm.close();
            }
        }
    }
    
    /**
     * The first CSV line is a header: fixed columns up to NUMCOLUMNS, then one column per result
     * type, headed by its numeric TID. Each later line becomes one AssayResults. The outcome, rank
     * and URL columns are set only when they are non-empty, and each row fires one update. The
     * reader is closed in the finally block even if parsing throws.
     */
    protected void processBioassay (Assay[] path, Map<String, Substance> substances,
                                    InputStream is) throws Exception {
        
        Assay assay = path[path.length-1];
        BufferedReader br = new BufferedReader
            (new InputStreamReader (new GZIPInputStream (is)));
        try {
        String line = br.readLine();
        if (line == null) {
            System.err.println("Empty bioassay data file for AID "
                               +assay.getAID());
            return;
        }
        
        System.err.println("** parsing AID "+assay.getAID()+": "+line);
        // The header decides how many fields every row holds and maps each column from NUMCOLUMNS
        // onward to a TID.
        String[] header = tokenizer (line, ',');
        // One array is reused for all rows and refilled in place by the tokenizer; its boolean
        // result marks rows that failed to parse.
        String[] field = new String[header.length];
        for (int rows = 1; (line = br.readLine()) != null; ++rows) {
            boolean ok = tokenizer (field, line, ',');
            String sid = field[SID]; // substance id
            String cid = field[CID]; // compound id
            if (!ok) {
                System.err.println("*** parsing error for AID="
                                   +assay.getAID()+": "+line);
            }
            else {
                // The results are keyed by the numeric SID, while their SID string holds the CID.
                // A non-numeric SID field throws NumberFormatException and stops the whole parse.
                AssayResults ar = new AssayResults (Long.parseLong(sid));
                ar.setSID(cid);
                String value = field[OUTCOME];            
                if (value != null && value.length() > 0) {
                    ar.setOutcome(AssayResults.Outcome.instanceOf
                                  (Integer.parseInt(value)));
                }
                value = field[RANK];
                if (value != null && value.length() > 0) {
                    ar.setRank(Integer.parseInt(value));
                }
                value = field[URLCOL];
                if (value != null && value.length() > 0) {
                    ar.setURL(value);
                }
                    
                // A TreeMap orders the data by TID, so the non-dose-response data is added to the
                // results in ascending TID order.
                Map<Integer, AssayData> data = new TreeMap<Integer, AssayData> ();
                for (int i = NUMCOLUMNS; i < field.length; ++i) {
                    int tid = Integer.parseInt(header[i]);
                    ResultType rt = assay.getResult(tid);                
                    // parseField returns null for values that should be skipped, such as empty
                    // cells; only non-null data is kept for the dose-response lookup below.
                    AssayData ad = parseField (rt, field[i]);
                    if (ad != null) {
                        data.put(tid, ad);
                    }
                }

                // extract all dose response data now
                Set<Integer> drMask = new HashSet<Integer>();
                // Each dose-response result type lists its per-concentration TIDs, separated by
                // whitespace, in its description. These TIDs are paired by position with
                // getTestConcentration. For example, a description "12 13 14" with concentrations
                // {0.1, 1, 10} pairs TID 13 with 1.
                Enumeration<ResultType> result = assay.getResults();
                while (result.hasMoreElements()) {
                    ResultType rt = result.nextElement();
                    if (rt.getType() == ResultType.Type.DoseResponse) {
                        Vector<Double> dose = new Vector<Double>();
                        Vector<Double> response = new Vector<Double>();
                        Double[] conc = rt.getTestConcentration();
                        String[] toks = rt.getDescription().split("\\s");
                        if (conc.length != toks.length) {
                            System.err.println
                                ("** fatal error: inconsistent dose-response data!!!");
                        }
                        // TIDs without data in this row are skipped, and the matching dose is left
                        // out too, so dose and response stay the same length and stay paired.
                        for (int i = 0; i < toks.length; ++i) {
                            int tid = Integer.parseInt(toks[i]);
                            AssayData ad = data.get(tid);
                            if (ad != null) {
                                double x;
                                // Doses are converted to molar. For example, 10 in um becomes 10 ×
                                // 1e-6 = 1e-5 M, and 10 in nm becomes 1e-8 M. Any other unit
                                // throws and ends the parse.
                                switch (rt.getTestConcUnit()) {
                                case um:
                                    x = conc[i]*1e-6;
                                    break;
                                case m:
                                    x = conc[i];
                                    break;
                                case nm:
                                    x = conc[i]*1e-9;
                                    break;
                                default:
                                    throw new IllegalStateException
                                        ("Not supported concentration unit: "
                                         +rt.getTestConcUnit());
                                }
                                dose.add(x);
                                // The response assumes the parsed data holds a Number; any other
                                // value type makes this cast fail.
                                response.add(((Number)ad.getValue()).doubleValue());
                            }
                        }
                        AssayDataDoseResponseHill4p dr =
                            new AssayDataDoseResponseHill4p
                            (rt.getTID(), response.toArray(new Double[0]));
                        dr.setDose(dose.toArray(new Double[0]));
                        // Looks through all of this row's parsed data for fit parameters tied to
                        // the curve's name; drMask is shared by every curve in the same row.
                        checkForHillParams (assay, data.values(),
                                            rt.getName(), dr, drMask);
                        ar.addData(dr);
                    }
                }
                        
                // The individual column data is added after the curves, so each results object
                // holds both the fitted curves and the raw per-concentration values.
                for (Map.Entry<Integer, AssayData> e : data.entrySet()) {
                    AssayData ad = e.getValue();
                    if (ad != null) {                            
                        ar.addData(ad);
                    }
                }

                // A missing substance is only logged; the update still fires, with a null
                // substance.
                Substance sub = substances.get(cid);
                if (sub == null) {
                    System.err.println("** error: no substance for (sid:"
                                       +sid+",cid:"+cid+")");
                }
                fireAssayResultsUpdate(path, sub, ar);
            }
        }
        }
        finally {
            br.close();
        }
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
    }
}
