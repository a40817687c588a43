/*
 * Copies assay descriptions and result data from the PubChemUtil download calls into the bioassay,
 * bioassay_meta, bioassay_data and bioassay_data_ext tables over JDBC. main lists the sources,
 * keeps only the AIDs of each source that the bioassay table lacks, and loads each one through
 * loadBioassay, loadBioassayMeta and loadBioassayData, in that order. loadBioassayData streams the
 * CSV download through a pipe, filled by a timer thread, and splits each line with the quote-aware
 * tokenizer. Auto-commit is off. An assay's rows are committed after its data loads, and a failure
 * rolls back whatever that assay left uncommitted.
 */
package gov.nih.ncgc.pubchem;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.util.PubChemUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PubChemBioassayLoader {
    /**
     * This is the connection string main passes to createConnection; the credentials are carried
     * inside the URL itself.
     */
    static String URL =
        "jdbc:oracle:thin:USER/PASSWORD@dbhost.example:1521:probedb";

    static {
        // Loads the JDBC driver class named by the "driver" system property so DriverManager can
        // find it. This runs at class load, and a failure ends the JVM with status 1.
        try {
            Class.forName(System.getProperty
                          ("driver", "oracle.jdbc.driver.OracleDriver"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    protected static Connection createConnection (String url) throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Given an array of aids, determine which ones do not exist in the database
     */
    protected static int[] getNewBioassays (Connection con,
                                            String source, int[] aids)
        throws SQLException {
        PreparedStatement pstm = con.prepareStatement
            ("select aid from bioassay where source_name = ? order by aid");
        pstm.setString(1, source);
        // Marks every requested AID, then clears those the table already holds for this source;
        // the bits left set are the new AIDs. Example: requested {5, 9, 12} with 9 stored gives
        // {5, 12}. Duplicate AIDs collapse into one, and the result is in ascending order.
        BitSet aidset = new BitSet ();
        for (int i = 0; i < aids.length; ++i)
            aidset.set(aids[i]);
        
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            int aid = rset.getInt(1);
            aidset.clear(aid);
        }
        rset.close();
        pstm.close();

        // find out all the aids that haven't been loaded
        int[] a = new int[aidset.cardinality()];
        int aid = aidset.nextSetBit(0);
        for (int i = 0; aid >= 0; aid = aidset.nextSetBit(aid+1))
            a[i++] = aid;

        return a;
    }

    protected static void loadBioassay (Connection con, Assay assay)
        throws SQLException {
        // The outcome method is stored as its enum ordinal, so reordering that enum's constants
        // would change the meaning of rows already stored.
        PreparedStatement pstm = con.prepareStatement
            ("insert into bioassay(aid,title,type,source_id,source_name,description,protocol,comments) values(?,?,?,?,?,?,?,?)");
        pstm.setInt(1, assay.getAID());
        pstm.setString(2, assay.getName());
        pstm.setInt(3, assay.getOutcomeMethod().ordinal());
        pstm.setString(4, assay.getSourceID());
        pstm.setString(5, assay.getSourceName());
        pstm.setString(6, assay.getDescription());
        pstm.setString(7, assay.getProtocol());
        pstm.setString(8, assay.getComment());
        pstm.executeUpdate();
        pstm.close();
    }
    
    protected static void loadBioassayMeta (Connection con, Assay assay)
        throws SQLException {
        PreparedStatement pstm = con.prepareStatement
            ("insert into bioassay_meta(aid,tid,name,description,type,unit) values(?,?,?,?,?,?)");
        // The AID is bound once and stays in force for every executeUpdate below. Only columns 2–6
        // are rebound per result type.
        pstm.setInt(1, assay.getAID());
        Enumeration<ResultType> en = assay.getResults();
        while (en.hasMoreElements()) {
            ResultType rt = en.nextElement();
            // Dose-response result types get no meta row; every other type is stored with its type
            // and unit as enum ordinals.
            if (rt.getType() != ResultType.Type.DoseResponse) {
                pstm.setInt(2, rt.getTID());
                pstm.setString(3, rt.getName());
                pstm.setString(4, rt.getDescription());
                pstm.setInt(5, rt.getType().ordinal());
                pstm.setInt(6, rt.getUnit().ordinal());
                pstm.executeUpdate();
            }
        }
        pstm.close();
    }
    
    protected static void loadBioassayData (Connection con, final Assay assay)
        throws Exception {
        // The pipe needs its two ends on different threads. The timer thread writes the download
        // while this thread reads lines. Closing pos in the finally block makes readLine return
        // null at the end, and timer.cancel stops the daemon thread after its single task.
        PipedInputStream ins = new PipedInputStream ();
        BufferedReader br = new BufferedReader (new InputStreamReader (ins));
        final PipedOutputStream pos = new PipedOutputStream (ins);
        // a daemon thread, so that it doesn't keep the program from ending
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask () {
                public void run () {
                    try {
                        PubChemUtil.downloadBioassayData(pos, assay, false);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        try { pos.close(); }
                        catch (Exception ex) {}
                        timer.cancel();
                    }
                }
            }, 0);
        
        // first line is the header
        String line = br.readLine();
        // An empty stream inserts no data and skips the commit. The assay and meta rows stay
        // pending until main's per-source commit.
        if (null == line) {
            System.err.println
                ("Empty bioassay data file for AID "+assay.getAID());
            br.close();
            return;
        }
        
        // The second argument asks for the generated data_id back, so each bioassay_data_ext row
        // can point to its parent row.
        PreparedStatement pstm = con.prepareStatement
            ("insert into bioassay_data(aid,sid,cid,outcome,rank) "
             +"values (?,?,?,?,?)", new String[]{"data_id"});
        PreparedStatement pstm2 = con.prepareStatement
            ("insert into bioassay_data_ext(data_id,tid,fltval,intval,strval,binval,boolval) "
             +"values(?,?,?,?,?,?,?)");
        try {
        pstm.setInt(1, assay.getAID());
        
        // The field array is sized to the header, so a data line must fill every header column to
        // be loaded.
        String[] header = tokenizer (line, ',');
        String[] field = new String[header.length];
        
        int rows = 1;
        while ((line = br.readLine()) != null) {
            // Returns false only when a line has fewer fields than the header; extra trailing
            // fields are silently dropped. Short lines are skipped but still counted in rows.
            boolean ok = tokenizer (field, line, ',');
            String sid = field[PUBCHEM_SID];
            String cid = field[PUBCHEM_CID];
            if (!ok) {
                System.err.println
                    ("*** AID="+assay.getAID()+":line="+rows+": expected "
                     +header.length+" columns but got "
                     +field.length+" instead; skipping substance "+sid);
                // skip this line
            }
            else {
                if (sid != null) {
                    // A non-numeric SID or CID throws NumberFormatException, which ends this
                    // assay's load; main then rolls it back.
                    pstm.setLong(2, Long.parseLong(sid));
                }
                else {
                    pstm.setNull(2, Types.INTEGER);
                }
                
                if (cid != null) {
                    pstm.setLong(3, Long.parseLong(cid));
                }
                else {
                    pstm.setNull(3, Types.INTEGER);
                }
                
                // An empty or missing outcome or rank is stored as SQL NULL rather than zero.
                String value = field[PUBCHEM_OUTCOME]; // outcome 
                if (value != null && value.length() > 0) {
                    pstm.setInt(4, Integer.parseInt(value));
                }
                else {
                    pstm.setNull(4, Types.INTEGER);
                }
                
                value = field[PUBCHEM_RANK]; // rank
                if (value != null && value.length() > 0) {
                    pstm.setInt(5, Integer.parseInt(value));
                }
                else {
                    pstm.setNull(5, Types.INTEGER);
                }
                
                if (pstm.executeUpdate() > 0) {
                    ResultSet rset = pstm.getGeneratedKeys();
                    if (rset.next()) {
                        long extid = rset.getLong(1);
                        pstm2.setLong(1, extid);
                        // Columns from PUBCHEM_NUMCOLUMNS (8) onward are result columns; their
                        // header text must parse as the integer TID used to look up the
                        // ResultType.
                        for (int i = PUBCHEM_NUMCOLUMNS;
                             i < field.length; ++i) {
                            
                            int tid = Integer.parseInt(header[i]);
                            pstm2.setInt(2, tid);
                            
                            ResultType rt = assay.getResult(tid);
                            
                            // by default everything is a null
                            pstm2.setNull(3, Types.FLOAT);
                            // All five value columns are reset on each pass because pstm2 keeps
                            // its parameters between executions; without this, a value from the
                            // previous column or row would leak into this one.
                            pstm2.setNull(4, Types.INTEGER);
                            pstm2.setNull(5, Types.CLOB);
                            pstm2.setNull(6, Types.BLOB);
                            pstm2.setNull(7, Types.SMALLINT);
                            
                            if (field[i] != null)
                                switch (rt.getType()) {
                                case Float:
                                    pstm2.setDouble
                                        (3, Double.parseDouble(field[i]));
                                    break;
                                    
                                case Int:
                                    pstm2.setLong(4, Long.parseLong(field[i]));
                                    break;
                                    
                                case Bool:
                                    // "true" and "yes" in any case, or exactly "1", store true.
                                    // Anything else, such as "0", "no" or "Y", stores false.
                                    if (field[i].equalsIgnoreCase("true")
                                        || field[i].equalsIgnoreCase("yes")
                                        || field[i].equals("1")) {
                                        pstm2.setBoolean(7, true);
                                    }
                                    else {
                                        pstm2.setBoolean(7, false);
                                    }                               
                                    break;
                                    
                                case String:
                                    pstm2.setString(5, field[i]);
                                    break;
                                    
                                // Other result types still insert a row, with all value columns
                                // left NULL.
                                default:
                                }
                            pstm2.executeUpdate();
                        }
                    }
                    rset.close();
                }

                if (rows + 1 == 0)  {
                    System.out.print(".");
                    con.commit();
                }
            }
            // rows starts at 1 for the header and counts skipped lines too, so the printed total
            // is the number of lines read, header included.
            ++rows;
        }
        System.out.println(rows + " row(s) loaded!");
        // This commit makes the assay row, its meta rows and its data rows durable together.
        con.commit();
        }
        finally {
            // The reader and both statements are closed even when a parse or SQL error escapes the
            // loop.
            br.close();
            pstm.close();
            pstm2.close();
        }
    }


    /**
     * These are the positions of the fixed leading columns in the downloaded CSV.
     * PUBCHEM_NUMCOLUMNS marks where the per-TID result columns begin.
     */
    static final int PUBCHEM_SID = 0;
    static final int PUBCHEM_EXT_REGID = 1;
    static final int PUBCHEM_CID = 2;
    static final int PUBCHEM_OUTCOME = 3;
    static final int PUBCHEM_RANK = 4;
    static final int PUBCHEM_URL = 5;
    static final int PUBCHEM_COMMENT = 6;
    static final int PUBCHEM_REVOKE = 7;
    static final int PUBCHEM_NUMCOLUMNS = 8;
    
    static String[] tokenizer (String line, char delim) {
        // Splits on the delimiter except inside double quotes. Each '"' flips the parity and is
        // itself dropped, and an empty field becomes null. Example: a,"b,c",,d gives ["a", "b,c",
        // null, "d"]. An empty field after a final delimiter is not added, so "a," gives ["a"].
        Vector<String> toks = new Vector<String>();
        
        int len = line.length();
        int parity = 0;
        StringBuffer curtok  = new StringBuffer ();
        for (int i = 0; i < len; ++i) {
            char ch = line.charAt(i);
            if (ch == '"')
                parity ^= 1;
            
            if (ch == delim) {
                if ((parity == 0)) {
                    String tok = null;
                    if (curtok.length() > 0)
                        tok = curtok.toString();
                    toks.add(tok);
                    curtok.setLength(0);
                }
                else {
                    // it's escaped so we take the delimeter literally
                    curtok.append(ch);
                }
            }
            else {
                // ignore '"'
                if (ch != '"')
                    curtok.append(ch);
            }
        }
        
        if (curtok.length() > 0)
            toks.add(curtok.toString());
        
        return toks.toArray(new String[0]);
    }

    // variant of the above where the caller has allocated the string array
    static boolean tokenizer (String[] tokens, String line, char delim) {
        // Fills the caller's array and stops once it is full, so extra fields are ignored. A final
        // empty field is written as null. Returns true only when every slot was written. Example
        // with 3 slots: "1,2," gives [1, 2, null] and true; "1,2" gives false, leaving slot 2 as
        // it was; "1,2,3,4" gives [1, 2, 3] and true.
        int len = line.length();
        int parity = 0;
        StringBuffer curtok = new StringBuffer ();
        int tokpos = 0;
        for (int i = 0; i < len && tokpos < tokens.length; ++i) {
            char ch = line.charAt(i);
            if (ch == '"')
                parity ^= 1;
            
            if (ch == delim) {
                if ((parity == 0)) {
                    String tok = null;
                    if (curtok.length() > 0)
                        tok = curtok.toString();
                    tokens[tokpos++] = tok;
                    curtok.setLength(0);
                }
                else {
                    // it's escaped so we take the delimeter literally
                    curtok.append(ch);
                }
            }
            else {
                // ignore '"'
                if (ch != '"')
                    curtok.append(ch);
            }
        }
        
        if (tokpos < tokens.length) {
            tokens[tokpos++] = curtok.length() > 0 ? curtok.toString() : null;
        }
        
        return tokpos == tokens.length;
    }
    
    public static void main (String[] argv) throws Exception {
        Collection<String> sources = PubChemUtil.getBioassaySources();
        System.out.println("number of sources: "+sources.size());
        Connection con = createConnection (URL);
        // With auto-commit off, the rollback below discards a failed assay's uncommitted rows,
        // including its bioassay row. A later run therefore sees that AID as new again.
        con.setAutoCommit(false);
        for (String s : sources) {
            int[] aids = getNewBioassays (con, s, PubChemUtil.getBioassays(s));
            System.out.println("loading "+s+" "+aids.length+"...");
            for (int i = 0; i < aids.length; ++i) {
                Assay assay = PubChemUtil.getBioassayDescription(aids[i]);
                System.out.println(assay);
                try {
                    loadBioassay (con, assay);
                    loadBioassayMeta (con, assay);
                    loadBioassayData (con, assay);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    con.rollback();
                }
            }
            // This commits any assay left pending on the early return for an empty data stream.
            con.commit();
        }
        con.close();
    }
}
