/*
 * Reads NCGC assay results from an Oracle database over JDBC and turns them into assay
 * descriptions and ranked per-sample results. A nested selection model lists the assay, protocol
 * and channel triples that have non-null names in sample_data, together with their row counts. It
 * adds each new triple as a tree node and gives it result types: one dose-response prototype plus
 * one per SampleData constant. When results for a three-level path are requested,
 * queryAssayResults first reads concentration series from sample_layer, then streams sample_data
 * rows. For each row it pairs the data0..data24 responses with the matching concentrations, builds
 * a Hill fit record, ranks the row and fires one update. Subclasses supply the JDBC URL through
 * getDbURL, in both the source and the model.
 */
package gov.nih.ncgc.assay.sources;

import gov.nih.ncgc.assay.AbstractAssaySource;
import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayDataDoseResponseHill4p;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssaySelectionModel;
import gov.nih.ncgc.assay.AssaySelectionNode;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.Substance;

import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.OracleStatement;

/**
 * Assay source for NCGC assay data.  Each assay is hierarchical under
 * assay &rarr; protocol &rarr; data channel; the latter by definition
 * of NCGC data are the "end-points" of the hierarchy. Each node provides an 
 * {@link gov.nih.ncgc.assay.Assay} object for further annotation of
 * the data.
 *
 */
public abstract class NCGCAssaySource extends AbstractAssaySource {
    private static final long serialVersionUID = 12242007L;
    /**
     * Default source name and home page passed to the superclass by the no-argument constructor.
     */
    public static final String NAME = "NCGC";
    public static final String URL = "http://www.ncgc.nih.gov";

    static {
        // Registers the Oracle driver with DriverManager when the class loads, so createConnection
        // can resolve Oracle JDBC URLs; if the driver is absent, only a stack trace is printed and
        // loading continues.
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // description of sample data
    private enum SampleData {
        /**
         * Each constant's name is also a sample_data column: queryAssayResults appends a result
         * type's column, which is one of these constants, to its select list and reads the value
         * back by that name, so renaming a constant changes the SQL. Declaration order fixes the
         * tids 2 to 9 assigned in setupAssay.
         */
        ac50 ("Potency",  
              ResultType.Type.Float, 
              ResultType.Unit.um,                                
              "Concentration at which compound exhibits half-maximal efficacy, AC50. "
              +"Extrapolated AC50s also include the highest efficacy observed and the "
              +"concentration of compound at which it was observed."),
        curve_class  ("Fit_CurveClass", 
                      ResultType.Type.Float, 
                      ResultType.Unit.none,
                      "Numerical encoding of curve description for the fitted "
                      +"Hill equation."),
        max_response  ("Max_Response", 
                       ResultType.Type.Float, 
                       ResultType.Unit.percent,
                       "Maximum activity observed for compound (usually at highest concentration tested)."),
        hill_coef     ("Fit_HillSlope", 
                       ResultType.Type.Float, 
                       ResultType.Unit.none,
                       "The Hill slope from a fit of the data to the Hill equation."),
        r2            ("Fit_R2", 
                       ResultType.Type.Float, 
                       ResultType.Unit.none,
                       "R^2 fit value of the curve. Closer to 1.0 equates to better Hill equation fit."),
        inf_activity("Fit_InfiniteActivity", 
                     ResultType.Type.Float, 
                     ResultType.Unit.percent,
                     "The asymptotic efficacy from a fit of the data to the Hill equation."),
        zero_activity("Fit_ZeroActivity",
                      ResultType.Type.Float, 
                      ResultType.Unit.percent,
                      "Efficacy at zero concentration of compound from a fit of the data to the "
                      +"Hill equation."),
        mask_flags("Excluded_Points", ResultType.Type.String, ResultType.Unit.none,
                   "Which dose-response titration points were excluded from analysis based on "
                   +"outlier analysis. Each number represents whether a titration point was (1) or was "
                   +"not (0) excluded, for the titration series going from smallest to highest compound "
                   +"concentrations.");

        private final String title;
        private final ResultType.Type type;
        private final ResultType.Unit unit;
        private final String desc;
        
        SampleData (String title, ResultType.Type type, 
                    ResultType.Unit unit, String desc) {
            this.title = title;
            this.type = type;
            this.unit = unit;
            this.desc = desc;
        }

        public String getTitle () {
            return title; 
        }
        public ResultType.Type getType () {
            return type; 
        }
        public ResultType.Unit getUnit () {
            return unit; 
        }
        public String getDescription () {
            return desc;
        }
    }

    // column names in the sample_layer
    private enum SampleConc {
        /**
         * The 25 constants name the dose-response columns data0..data24 in sample_layer and
         * sample_data; declaration order is the order used to build select lists, and
         * queryAssayResults reads exactly 25 concentration values per row, so the count must
         * match.
         */
        data0,
        data1,
        data2,
        data3,
        data4,
        data5,
        data6,
        data7,
        data8,
        data9,
        data10,
        data11,
        data12,
        data13,
        data14,
        data15,
        data16,
        data17,
        data18,
        data19,
        data20, 
        data21,
        data22,
        data23,
        data24
    }

    /**
     * Deserializes a saved selection model from a classpath resource resolved relative to
     * NCGCAssaySourceExt; any failure, including a missing resource or an incompatible class,
     * prints the stack trace and returns null, so callers must check for null.
     */
    protected static AssaySelectionModel loadAssaySelectionModel (String url) {
        try {
            ObjectInputStream ois = new ObjectInputStream
                (NCGCAssaySourceExt.class.getResourceAsStream(url));
            AssaySelectionModel model = (AssaySelectionModel)ois.readObject();
            ois.close();
            return model;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Opens a new connection on every call; the caller owns it and must close it, as
     * getLatestUpdates and queryAssayResults do in finally blocks.
     */
    protected static Connection createConnection (String url) 
        throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Returns one row per distinct assay, protocol and channel (sample_data_type), each as {assay,
     * protocol, channel, row count as text}, sorted by assay then protocol; rows with any of the
     * three names null are left out, and an empty table gives an empty array.
     */
    protected static String[][] getAllAssays (Connection con) 
        throws SQLException {
        String sql =
            "select a.assay_name,"
            +"b.protocol_name, a.sample_data_type, count(*) "
            +"from sample_data a, assay_protocol b "
            +"where a.assay_protocol_id = b.assay_protocol_id "
            +"and a.assay_name is not null "
            +"and b.protocol_name is not null "
            +"and a.sample_data_type is not null "
            +"group by a.assay_name,   b.protocol_name, "
            +"a.sample_data_type order by a.assay_name, "
            +"b.protocol_name";
        
        Vector<String[]> rows = new Vector<String[]>();
        Statement stm = con.createStatement();
        try {
        ResultSet rset = stm.executeQuery(sql);
        while (rset.next()) {
            String[] row = new String[4];
            row[0] = rset.getString(1);
            row[1] = rset.getString(2);
            row[2] = rset.getString(3);
            row[3] = rset.getString(4);
            rows.add(row);
        }
        rset.close();
        } finally {
        // Runs even if the query or row reading fails; under JDBC, closing the statement also
        // closes its open result set.
        stm.close();
        }
        
        return rows.toArray(new String[0][]);
    }
    
    /**
     * Maps each sample_id to the concentrations of its sample_layer row that has no
     * sample_conc_id, keyed by dataN column. Null columns are left out of the EnumMap, so a
     * three-dose series yields three entries, and a sample with several such rows keeps only the
     * last one read. Only the first three entries of assay (assay, protocol, channel) are used.
     */
    protected static Map <String, Map<SampleConc, Double>>
        queryFixedConcentration (Connection con, String[] assay) 
        throws SQLException {
        if (assay.length < 3) {
            throw new IllegalArgumentException 
                ("Invalid number of columns specified; "
                 +"expecting values for assay, protocol, and channel!");
        }
        
        // Select list is sample_id followed by data0..data24 in declaration order.
        StringBuffer sql = new StringBuffer ("select sample_id");
        for (SampleConc c : SampleConc.values()) {
            sql.append("," + c);
        }
        sql.append(" from sample_layer a, assay_protocol b "
                   +"where a.assay_name = ? "
                   +"and b.protocol_name = ? "
                   +"and a.sample_data_type = ? "
                   +"and a.sample_conc_id is null "
                   +"and a.assay_protocol_id = b.assay_protocol_id");
        
        PreparedStatement pstm = con.prepareStatement(sql.toString());
        pstm.setString(1, assay[0]);
        pstm.setString(2, assay[1]);
        pstm.setString(3, assay[2]);
        ResultSet rset = pstm.executeQuery();
        Map<String, Map<SampleConc, Double>> conc = 
            new HashMap<String, Map<SampleConc, Double>>();
        while (rset.next()) {
            String sampleID = rset.getString(1);
            Map<SampleConc, Double> cc = 
                new EnumMap<SampleConc, Double>(SampleConc.class);
            for (SampleConc c : SampleConc.values()) {
                // Reads by column name rather than position; any non-null value must be numeric or
                // the Number cast fails.
                Object value = rset.getObject(c.toString());
                if (value != null) {
                    cc.put(c, ((Number)value).doubleValue());
                }
            }
            
            conc.put(sampleID, cc);
        }
        rset.close();
        pstm.close();
        
        return conc;
    }

    /**
     * Same as queryFixedConcentration, but for rows that do carry a sample_conc_id, and keyed by
     * that id: the first column read into sampleID here is sample_conc_id, not sample_id.
     */
    protected static Map <String, Map<SampleConc, Double>>
        queryVariableConcentration (Connection con, String[] assay) 
        throws SQLException {
        if (assay.length < 3) {
            throw new IllegalArgumentException 
                ("Invalid number of columns specified; "
                 +"expecting values for assay, protocol, and channel!");
        }
        
        StringBuffer sql = new StringBuffer ("select sample_conc_id");
        for (SampleConc c : SampleConc.values()) {
            sql.append("," + c);
        }
        sql.append(" from sample_layer a, assay_protocol b "
                   +"where a.assay_name = ? "
                   +"and b.protocol_name = ? "
                   +"and a.sample_data_type = ? "
                   +"and a.sample_conc_id is not null "
                   +"and a.assay_protocol_id = b.assay_protocol_id");
        
        PreparedStatement pstm = con.prepareStatement(sql.toString());
        pstm.setString(1, assay[0]);
        pstm.setString(2, assay[1]);
        pstm.setString(3, assay[2]);
        ResultSet rset = pstm.executeQuery();
        Map<String, Map<SampleConc, Double>> conc =
            new HashMap<String, Map<SampleConc, Double>>();
        while (rset.next()) {
            String sampleID = rset.getString(1);
            Map<SampleConc, Double> cc = 
                new EnumMap<SampleConc, Double>(SampleConc.class);
            for (SampleConc c : SampleConc.values()) {
                Object value = rset.getObject(c.toString());
                if (value != null) {
                    cc.put(c, ((Number)value).doubleValue());
                }
            }
            
            conc.put(sampleID, cc);
        }
        rset.close();
        pstm.close();
        
        return conc;
    }

    /**
     * Result type that remembers which column or columns feed it: a SampleData constant for the
     * scalar results, a SampleConc array for a dose-response layout built by
     * addDoseResponseResults, or null for the prototype dose-response type. The sample set records
     * which sample ids share a layout.
     */
    static class ResultTypeNCGC extends ResultType {
        private static final long serialVersionUID = 12242007L;
        
        private Object column;
        // store the unique sample id here
        private Set<String> samples = new HashSet<String>();
        
        /**
         * Leaves column null and starts with an empty sample set.
         */
        public ResultTypeNCGC () {
        }
        
        public ResultTypeNCGC (int tid, Object column) {
            super (tid);
            this.column = column;
        }
        
        public Object getColumn () { return column; }
        public void setColumn (Object column) { this.column = column; }
        
        /**
         * The set absorbs duplicates, so adding the same sample twice has no effect.
         */
        public void add (String sample) { samples.add(sample); }
        /**
         * Reports false instead of failing if the sample set is null.
         */
        public boolean contains (String sample) {
            if (samples == null)
                return false;
            return samples.contains(sample);
        }
    }

    /**
     * Tree model of assay, protocol and channel nodes filled from the database; subclasses supply
     * the JDBC URL.
     */
    protected static abstract class AssaySelectionModelNCGC
        extends AssaySelectionModel {
        private static final long serialVersionUID = 12242007L;

        /**
         * Starts from an empty root; getLatestUpdates fills in the nodes.
         */
        public AssaySelectionModelNCGC () {
            this (new AssaySelectionNode ());
        }
        
        public AssaySelectionModelNCGC (AssaySelectionNode root) {
            super (root);
        }

        /**
         * Syncs the tree with the database. Each triple from getAllAssays is looked up by its
         * first three elements. A missing triple is added, numbered, given result types and
         * announced as inserted. An existing one is announced as updated only when its row count
         * differs from the stored count. Progress goes to standard output.
         */
        @Override
        public void getLatestUpdates () throws Exception {
            AssaySelectionNode root = (AssaySelectionNode)getRoot();
            Connection con = NCGCAssaySource.createConnection(getDbURL());
            try {
            String[][] assays = NCGCAssaySource.getAllAssays(con);
            for (int i = 0; i < assays.length; ++i) {
                // Only the first three elements form the path; the fourth holds the count.
                AssaySelectionNode node = root.getPath(assays[i], 3);
                // Relies on count(*) arriving as a decimal integer string; anything else throws
                // NumberFormatException and aborts the refresh.
                int count = Integer.parseInt(assays[i][3]);
                System.out.print(assays[i][0]);
                for (int j = 1; j < assays[i].length; ++j)
                    System.out.print("/"+assays[i][j]);
                System.out.print(" =>");
                if (node == null) {
                    node = root.add(assays[i], 3);
                    // The AID is the row's 1-based position in this sorted listing, so the fifth
                    // triple gets 5; it is set only when the node is created, so later refreshes
                    // leave existing AIDs unchanged even if the listing shifts.
                    node.getAssay().setAID(i+1);
                    // Result types are attached before the insertion event, so the node is already
                    // complete when listeners are notified.
                    setupAssay (con, node.getAssay(), assays[i]);
                    fireNodeInserted (node);
                    System.out.print(" new assay:");
                    for (int j = 0; j < 3; ++j)
                        System.out.print(" "+assays[i][j]);
                }
                else {
                    // A node whose count is unchanged fires nothing; for example, a stored count
                    // of 1200 and a fetched 1250 fires an update.
                    if (count != node.getCount()) {
                        fireNodeUpdated (node);
                        System.out.print(" updated assay:");
                        for (int j = 0; j < 3; ++j)
                            System.out.print(" "+assays[i][j]);
                    }
                }
                System.out.println();
                // Stored after the comparison for every visited node, new or old, so the next
                // refresh compares against this value.
                node.setCount(count);
            }
            } finally {
            con.close();
            }
            // Runs only after every row has been handled and the connection is closed; if any
            // query throws, the exception propagates and neither setRoot nor refreshed is called.
            setRoot (root);
            
            refreshed();
        }
        
        // return the jdbc connection url
        protected abstract String getDbURL ();

        /**
         * - row contain a fixed sample concentrations
         *   set up a prototype result type that's associated with all samples
         *
         * - row contain variable sample concentrations
         *   set up result type associated with each unique set of concentrations
         */
        private int addDoseResponseResults (int tid, Vector<ResultTypeNCGC> results,
                                            Map<String, Map<SampleConc, Double>> conc) {
            
            // For each sample, flattens its concentration map into parallel arrays. EnumMap
            // iterates in declaration order, so s lists the dataN columns used, data0 first, and
            // dose holds their values at the same positions.
            for (Map.Entry<String, Map<SampleConc, Double>> e : conc.entrySet()) {
                Map<SampleConc, Double> c = e.getValue();
                Double[] dose = new Double[c.size()];
                SampleConc[] s = new SampleConc[c.size()];
                int index = 0;
                for (Map.Entry<SampleConc, Double> me : c.entrySet()) {
                    dose[index] = me.getValue();
                    s[index] = me.getKey();
                    ++index;
                }

                // Looks for an existing type with the same column list and equal concentrations at
                // each position. A null on either side skips that position, and a type without a
                // concentration array never matches. Double.equals compares exact values. Every
                // element of results must carry a SampleConc[] column, or the cast fails.
                ResultTypeNCGC dr = null;
                for (ResultTypeNCGC rt : results) {
                    boolean ok = true;
                    SampleConc[] ss = (SampleConc[])rt.getColumn();
                    if (ss.length == s.length) {
                        for (int i = 0; i < s.length; ++i)
                            if (!s[i].equals(ss[i])) {
                                ok = false;
                                break;
                            }
                    }
                    else
                        ok = false;
                    
                    if (ok) {
                        Double[] ds = rt.getTestConcentration();
                        if (ds != null && ds.length == dose.length) {
                            for (int i = 0; i < ds.length; ++i) {
                                if (ds[i] != null && dose[i] != null) {
                                    if (!(ds[i].equals(dose[i]))) {
                                        ok = false;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                            ok = false;
                    }
                    
                    if (ok) {
                        dr = rt;
                        break;
                    }
                }
                
                String sample = e.getKey();
                // Example: samples A and B that both have data0=1.0E-9 and data1=1.0E-8 share one
                // type, whose description becomes both ids separated by a space in HashMap
                // iteration order; a sample C with three columns gets a new type with the next
                // tid.
                if (dr == null) {
                dr = new ResultTypeNCGC (++tid, s);
                dr.setName("Activity Dose-Response");
                dr.setDescription(sample);
                dr.setTestConcentration(dose);
                // Concentrations are kept in molar units, the scale that formatConc converts from.
                dr.setTestConcUnit(ResultType.Unit.m);
                dr.setType(ResultType.Type.DoseResponse);
                dr.setUnit(ResultType.Unit.none);
                results.add(dr);
                }
                else {
                    dr.setDescription(dr.getDescription()
                                      +" "+sample);
                }

                // A null key still creates or extends a type but is not recorded as a member.
                if (sample != null)
                    dr.add(sample);
            }
            
            // The caller passes the highest tid already used and gets back the highest tid now
            // used, so repeated calls keep tids unique.
            return tid; // last tid
        }
        
        /**
         * Configures a newly added channel node; the source id joins protocol and channel with a
         * hyphen, so columns needs at least three entries: assay, protocol, channel.
         */
        private void setupAssay (Connection con, Assay assay, 
                                 String... columns) throws Exception {
            assay.setDisplayOptions(2);
            assay.setSourceName("NCGC");
            assay.setSourceID(columns[1]+"-"+columns[2]);
            assay.setOutcomeMethod(Assay.AOM.Confirmatory);

            // Tids are consecutive: 1 for the prototype dose-response type with a null column,
            // then 2 to 9 for the eight SampleData constants in declaration order.
            // queryAssayResults depends on every non-dose-response type here having a SampleData
            // column.
            int tid = 0;
            ResultType rt = new ResultTypeNCGC (++tid, null);
            rt.setName("Activity");
            rt.setDescription("Activity dose-response curve");
            rt.setType(ResultType.Type.DoseResponse);
            rt.setUnit(ResultType.Unit.none);
            assay.addResult(rt);
            
            for (SampleData d : SampleData.values()) {
                rt = new ResultTypeNCGC (++tid, d);
                rt.setName(d.getTitle());
                rt.setDescription(d.getDescription());
                rt.setType(d.getType());
                rt.setUnit(d.getUnit());
                // Only the AC50 type is flagged as the active concentration.
                if (d.equals(SampleData.ac50))
                    rt.setActiveConcentration(true);
                assay.addResult(rt);
            }
            // Prints the finished description to standard output.
            System.out.println(assay.toVerboseString());
        }

        /**
         * Takes a concentration in molar units and returns it in micromolar, with more decimals
         * for smaller values. For example, 2.5E-8 becomes 0.025, falls in the below-10 band and
         * prints "0.025 uM", while 1.5E-4 becomes 150 and prints "150.0 uM". Negative input falls
         * in the first band, and String.format follows the default locale's decimal separator.
         */
        static String formatConc (double v) {
            v *= 1.e6; // translate to microM
            String u = "uM";

            String fmt;
            if (v < 0.001) {
                fmt = "%1$.10f %2$s";
            }
            else if (v < 0.01) {
                fmt = "%1$.5f %2$s";
            }
            else if (v < 10) {
                fmt = "%1$.3f %2$s";
            }
            else if (v < 100) {
                fmt = "%1$.2f %2$s";
            }
            else {
                fmt = "%1$.1f %2$s";
            }
            return String.format(fmt, v, u);
        }
    }

    /**
     * Reports under the default NAME and URL.
     */
    public NCGCAssaySource () {
        this (NAME, URL);
    }
    
    /**
     * For subclasses that report under a different name and URL.
     */
    protected NCGCAssaySource (String name, String url) {
        super (name, url);
    }

    /**
     * JDBC URL handed to createConnection for result queries.
     */
    protected abstract String getDbURL ();

    /**
     * Streams every sample_data row of one channel as an AssayResults event. path[0], path[1] and
     * path[2] give the assay, protocol and channel names, and path[2] must already hold the result
     * types made by setupAssay, since their columns shape the second query. Two passes share one
     * connection: concentration series first, then result rows.
     */
    protected void queryAssayResults (Assay[] path) 
        throws Exception {
        String assay = path[0].getName();
        String protocol = path[1].getName();
        String channel = path[2].getName();
        Assay assayDesc = path[2];
        
        Connection con = createConnection(getDbURL());
        try {
        // Loads every sample_layer row for the channel, fixed and variable alike; data0..data24
        // are JDBC columns 3 to 27.
        String sql = "SELECT "
            +"sample_id, "
            +" sample_conc_id, "
            +" data0, "
            +" data1, "
            +" data2, "
            +" data3, "
            +" data4, "
            +" data5, "
            +" data6, "
            +" data7, "
            +" data8, "
            +" data9, "
            +" data10, "
            +" data11, "
            +" data12, "
            +" data13, "
            +" data14, "
            +" data15, "
            +" data16, "
            +" data17, "
            +" data18, "
            +" data19, "
            +" data20, "
            +" data21, "
            +" data22, "
            +" data23, "
            +" data24 "
            +"FROM sample_layer a, "
            +" assay_protocol b "
            +"WHERE a.assay_protocol_id = b.assay_protocol_id "
            +"AND a.assay_name = ? "
            +"AND b.protocol_name = ? "
            +"AND a.sample_data_type = ?";
        PreparedStatement pstm = con.prepareStatement(sql);
        pstm.setString(1, assay);
        pstm.setString(2, protocol);
        pstm.setString(3, channel);
        
        // Three concentration sources: fupConc by sample_id, varConc by sample_conc_id, and
        // fixConc, a single channel-wide series that stays empty if no row lacks both ids.
        Map<String, Double[]> fupConc = new HashMap<String, Double[]>();
        Map<String, Double[]> varConc = new HashMap<String, Double[]>();
        Double[] fixConc = new Double[0];

        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String sampleID = rset.getString(1);
            String concID = rset.getString(2);

            Double[] conc = new Double[25];
            for (int i = 0; i < conc.length; ++i) {
                // getDouble returns 0 for SQL NULL, so wasNull is checked to keep a missing
                // concentration as null rather than zero.
                conc[i] = rset.getDouble(3+i);
                if (rset.wasNull())
                    conc[i] = null;
            }

            // A row with neither id is the channel-wide series, and if several exist the last one
            // read wins; a row carrying both ids is filed under its sample_id only.
            if (sampleID == null && concID == null) {
                fixConc = conc;
            }
            else {
                if (sampleID != null) {
                    fupConc.put(sampleID, conc);
                }
                else if (concID != null) {
                    varConc.put(concID, conc);
                }
                else {
                    throw new IllegalStateException
                        ("Fatal assumption: assay="+assay
                         +" protocol="+protocol
                         +" channel="+channel
                         +" bogus row in sample layer!!!");
                }
            }
        }
        rset.close();
        pstm.close();
        
        // Second select list: columns 1 to 6 are sample_data_id, sample_id, sample_conc_id,
        // SMILES, supplier and sample name, followed by one column per scalar result type, then
        // data0..data24.
        StringBuffer sqlbuf = new StringBuffer 
            ("select sample_data_id,a.sample_id,sample_conc_id,"
             +"c.smiles_iso,c.supplier,c.sample_name");
        int actColumnOffset = 6;
        int doseTID = 0;
        Vector<ResultTypeNCGC> columns = new Vector<ResultTypeNCGC>();
        // Every result type must be a ResultTypeNCGC. A dose-response type sets doseTID (the last
        // one wins if there are several); each other type appends its SampleData name, such as
        // ac50 or curve_class, and is kept in select-list order.
        for (Enumeration<ResultType> e = assayDesc.getResults();
             e.hasMoreElements(); ) {
            ResultTypeNCGC rt = (ResultTypeNCGC)e.nextElement();
            if (rt.getType() == ResultType.Type.DoseResponse) {
                doseTID = rt.getTID();
            }
            else {
                sqlbuf.append("," + rt.getColumn());
                columns.add(rt);
            }
        }
        
        // Makes the offset the 1-based JDBC index of data0: with setupAssay's eight scalar types
        // it is 6 + 8 + 1 = 15, so data24 is column 39.
        actColumnOffset += (columns.size() + 1);
        
        for (SampleConc c : SampleConc.values()) {
            sqlbuf.append(", "+c+"\n");
        }
        // (+) is Oracle's outer-join marker, so rows with no registry entry still appear, with
        // null SMILES, supplier and name. Rows are grouped by sample_id; within a sample, the
        // largest absolute curve class comes first, then the smallest AC50, then the largest
        // absolute max response.
        sqlbuf.append("from sample_data a, \n"
                      +" assay_protocol b,\n"
                      +" registry.ncgc_sample c\n"
                      +"where a.assay_protocol_id = b.assay_protocol_id\n"
                      +"and a.sample_id = c.sample_id(+)\n"
                      +"and a.assay_name = ?\n"
                      +"and b.protocol_name = ?\n"
                      +"and a.sample_data_type = ?\n"
                      +"order by a.sample_id,\n"
                      +"  -abs(a.curve_class),\n"
                      +"  a.ac50,\n"
                      +"  -abs(a.max_response)");
        
        PreparedStatement stm = con.prepareStatement(sqlbuf.toString());
        stm.setString(1, assay);
        stm.setString(2, protocol);
        stm.setString(3, channel);
        ((oracle.jdbc.OracleStatement)stm).setRowPrefetch(1000);
        // Uses the 1000-row prefetch set just above, which requires the prepared statement to be
        // an Oracle driver statement.
        rset = stm.executeQuery();       
        while (rset.next()) {
            String sid = rset.getString(2);
            String concID = rset.getString(3);
            String smiles = rset.getString(4);
            String source = rset.getString(5);
            String subname = rset.getString(6);
            // Each result is keyed by its sample_data_id.
            AssayResults ar = new AssayResults (rset.getLong(1));
            ar.setSID(sid);
            
            AssayData hillCoef = null;
            AssayData zeroAct = null;
            AssayData infAct = null;
            AssayData ac50 = null;
            AssayData curveClass = null;
            AssayData maxResponse = null;
            
            Vector<AssayData> results = new Vector<AssayData>();
            // Every scalar type gets an AssayData, even when its column is null (it then carries
            // no value); only non-null values are kept for the curve fit and the score.
            for (ResultTypeNCGC rt : columns) {
                SampleData column = (SampleData)rt.getColumn();
                AssayData ad = new AssayData (rt.getTID());
                
                Object obj = rset.getObject(column.toString());
                if (obj != null) {
                    // Float, Double and BigDecimal values are stored as double, other numbers as
                    // int, and non-numeric values as text.
                    if (obj instanceof Number) {
                        if (obj instanceof Float || obj instanceof Double
                            ||obj instanceof BigDecimal)
                            ad.setValue(((Number)obj).doubleValue());
                        else
                            ad.setValue(((Number)obj).intValue());
                    }
                    else
                        ad.setValue(obj.toString());
                    
                    switch (column) {
                    case ac50:
                        ac50 = ad; break;
                    case hill_coef:
                        hillCoef = ad; break;
                    case inf_activity:
                        infAct = ad; break;
                    case zero_activity:
                        zeroAct = ad; break;
                    case curve_class:
                        curveClass = ad; break;
                    case max_response:
                        maxResponse = ad; break;
                    }
                }
                
                results.add(ad);
            }

            // Concentrations are chosen by priority: the row's sample_conc_id series, then a
            // series recorded for its sample_id, then the channel-wide series.
            Double[] conc = null;
            if (concID != null) { 
                // variable concentration
                conc = varConc.get(concID);
            }
            else if (fupConc.containsKey(sid)) {
                // fupConc
                conc = fupConc.get(sid);
            }
            else {
                // fixConc
                conc = fixConc;
            }
            // Only a sample_conc_id with no matching sample_layer row gives null; that row is
            // skipped and fires no event.
            if (conc == null)
                continue; // no concentrations for this row
            
            // Pairs each non-null concentration at dataN with the row's response in the same dataN
            // column, dropping a position if either value is missing; for example, concentrations
            // at data0..data3 with a null response at data2 give three points.
            Vector<Double> dose = new Vector<Double>();
            Vector<Double> response = new Vector<Double>();
            for (int j = 0; j < conc.length; ++j){
                if (conc[j] != null){
                    double res = rset.getDouble(actColumnOffset+j);
                    if (!rset.wasNull()){
                        dose.add(conc[j]);
                        response.add(res);
                    }
                }
            }
            
            // doseTID stays 0 when the channel has no dose-response type, and then no curve is
            // attached.
            if (doseTID > 0) {
                AssayDataDoseResponseHill4p dr =
                    new AssayDataDoseResponseHill4p 
                    (doseTID, response.toArray(new Double[0]));
                dr.setDose(dose.toArray(new Double[0]));
                
                // AC50 is stored in µM, so it is scaled by 1e-6 to the molar units of the doses;
                // these casts require the values to have been stored as double.
                if (ac50 != null)
                    dr.setAc50((Double) ac50.getValue()*1.e-6);
                if (hillCoef != null)
                    dr.setHillCoef((Double) hillCoef.getValue());
                if (zeroAct != null)
                    dr.setZeroAct((Double) zeroAct.getValue());
                if (infAct != null)
                    dr.setInfAct((Double) infAct.getValue());
                
                ar.addData(dr);
            }
            
            for (AssayData ad : results) {
                ar.addData(ad);
            }
            
            // Every row starts Inconclusive with rank 0, and a row without an AC50 becomes
            // Inactive. When an AC50 is present, curve class, max response and infinite activity
            // must also be present, or unboxing them fails.
            int score = 0;
            ar.setOutcome(AssayResults.Outcome.Inconclusive);
            if (ac50 != null) {
                double cc = Math.abs((Double)curveClass.getValue());
                double max = (Double)maxResponse.getValue();
                double inf = Math.abs((Double)infAct.getValue());
                // Shifted log of the AC50 in µM: 1 µM gives 4.5 and 10 µM gives 5.5.
                double logac50 = Math.log10((Double)ac50.getValue())+4.5;
                
                // Example: class 1.1 with AC50 1 µM and infinite activity 100 gives 80 +
                // 4.5*100/20 = 102.5, truncated to 102 and capped to 100, outcome Active. Class
                // 2.1 with max response 75, AC50 10 µM and infinite activity 50 gives 40 + 13.75,
                // so rank 53, still Inconclusive.
                if (cc == 1.1) {
                    score = (int)(80+Math.abs(logac50*inf/20));
                    ar.setOutcome(AssayResults.Outcome.Active);
                }
                else if (cc == 1.2 && max > 60) {
                    score = (int)(60+Math.abs(logac50*inf/20));
                }
                else if ((cc == 2.1 || cc == 2.2) && max > 60) {
                    score = (int)(40+Math.abs(logac50*inf/20));
                }
                else if (cc == 1.2 || cc == 2.2) {
                    score = (int)(20+Math.abs(logac50*inf/20));
                }
                else {
                    // Other classes below 4 get a flat 20 and stay Inconclusive; class 4 or higher
                    // ranks 1 and becomes Inactive.
                    if (cc < 4) {
                        score = 20;
                    } 
                    else {
                        score = 1;
                        ar.setOutcome(AssayResults.Outcome.Inactive);
                    }
                }
                
                // Only the upper bound is clamped.
                if (score > 100) {
                    score = 100;
                }
            }
            else {
                ar.setOutcome(AssayResults.Outcome.Inactive);
            }
            
            ar.setRank(score);

            // Without a SMILES string the event carries a null substance.
            Substance substance = null;
            if (smiles != null) {
                substance = new Substance (smiles, "smiles");
                substance.setSID(sid);
                if (source != null)
                    substance.setProperty("SOURCE", source);
                if (subname != null)
                    substance.setProperty("NAME", subname);
            }
            
            // Fires one event per sample_data row, in query order.
            fireAssayResultsUpdate (path, substance, ar);
        }

        rset.close();
        stm.close();
        } finally {
        // Runs on every exit, including exceptions thrown while reading.
        con.close();
        }
    }

    /**
     * Accepts only a three-level assay, protocol and channel path; any other length is rejected
     * before a connection is opened.
     */
    @Override
    public void getAssayResults(Assay[] path) throws Exception {
        if (path.length != 3) {
            throw new IllegalArgumentException 
                ("Not a valid NCGC assay selection path!");
        }
        queryAssayResults(path);
    }

}
