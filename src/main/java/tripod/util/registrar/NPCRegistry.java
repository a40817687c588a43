/*
 * Links compounds in a tripod compound registry to rows of a relational database and reads those
 * links back. The Oracle JDBC driver is loaded when the class is initialised. update(version)
 * finds or creates an npc_version row, then takes each ncgc_sample that has drug ids and looks up
 * compounds whose xid is "NPC-<id>". For each match it writes sample, link, indication, MOA,
 * target and gene rows. lookup reads sample ids line by line and prints a tab-separated table of
 * targets, indications and MOAs read from those tables. The constructor opens the registries and
 * the connection and close releases them; main runs only lookup.
 */
package tripod.util.registrar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;

public class NPCRegistry {
    static private final Logger logger = 
        Logger.getLogger(RegistrarClerk.class.getName());

    static {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
    
    private DataSourceLocator locator;
    private CompoundRegistry cmpdreg;
    private TargetRegistry targreg;
    
    /**
     * One connection is shared by every statement in the class.
     */
    private Connection con;

    /**
     * dbUrl is a JDBC URL; the registries are located before the connection is opened.
     */
    public NPCRegistry (DataSource ds, String dbUrl) throws Exception {
        locator = new DataSourceLocator (ds);
        cmpdreg = getRegistry (CompoundRegistry.class);
        targreg = getRegistry (TargetRegistry.class);
        con = DriverManager.getConnection(dbUrl);
    }

    /**
     * Resolves any registry type through the same locator, so all registries use one data source
     * and credential.
     */
    public <T extends EntityRegistry> T getRegistry (Class<T> clazz)
        throws RegistryException {
        return locator.getRegistry(clazz);
    }

    /**
     * The registries are null-checked but the connection is not, so close expects a constructor
     * that completed.
     */
    public void close () throws Exception {
        if (cmpdreg != null) {
            cmpdreg.close();
        }
        if (targreg != null) {
            targreg.close();
        }
        con.close();
    }
    
    /**
     * Reuses the npc_id of an existing version row, otherwise inserts one and reads back its
     * generated key. If neither yields an id, nothing is written.
     */
    public void update (String version) throws Exception {
        // set up npc_version entry 

        PreparedStatement vstm = con.prepareStatement
            ("select npc_id from npc_version where version = ?");
        vstm.setString(1, version);
        ResultSet rset = vstm.executeQuery();
        String npcId = null;
        if (rset.next()) {
            npcId = rset.getString(1);
        }
        else {
            PreparedStatement pstm = 
                con.prepareStatement
                ("insert into npc_version (version) values (?)",
                 new String[]{"npc_id"});
            pstm.setString(1, version);
            pstm.executeUpdate();
            ResultSet rs = pstm.getGeneratedKeys();
            if (rs.next()) {
                npcId = rs.getString(1);
            }
            rs.close();
            pstm.close();
        }
        rset.close();
        vstm.close();
        
        if (npcId == null) {
            logger.severe("Can't get npc_id value!");
            return;
        }
        
        logger.info(">> "+npcId+" "+version);
        Statement stm = con.createStatement();
        rset = stm.executeQuery
            ("select sample_id, drug_unique_id from ncgc_sample where drug_unique_id is not null");
        while (rset.next()) {
            // drug_unique_id holds ';'-separated ids, so "12;34" calls insertSample for "12" and
            // then "34". The parts are not trimmed, so "12; 34" queries "NPC- 34".
            String[] drugs = 
                rset.getString("drug_unique_id").split(";");
            String sample = rset.getString("sample_id");
            for (String id : drugs) {
                insertSample (npcId, sample, id);
            }
        }
        rset.close();
        stm.close();
    }
    
    /**
     * Writes nothing when no compound has the xid "NPC-<drugId>". Otherwise it prepares seven
     * statements per call and shares them across all matching compounds before closing them.
     */
    void insertSample (String npcId, String sampleId, String drugId)
        throws Exception {
        Compound[] cmpds = cmpdreg.search
            (new EntityQuery ("xid:NPC-"+drugId), new Compound[0]);
        if (cmpds.length > 0) {
            logger.info("++ "+sampleId+" "+drugId);
            PreparedStatement pstm1 = con.prepareStatement
                ("select npc_sample_id from npc_sample "
                 +"where npc_id = ? and npc_key = ?");
            PreparedStatement pstm2 = con.prepareStatement
                ("insert into npc_sample (npc_id,npc_key,name,url,structure)"
                 +" values (?,?,?,?,?)", new String[]{"npc_sample_id"});
            PreparedStatement pstm3 = con.prepareStatement
                ("insert into npc_ncgc_sample (npc_sample_id,sample_id)"
                 +" values (?,?)");
            PreparedStatement pstm4 = con.prepareStatement
                ("insert into npc_indication (npc_sample_id, indication)"
                 +" values (?,?)");
            PreparedStatement pstm5 = con.prepareStatement
                ("insert into npc_moa (npc_sample_id, moa)"
                 +" values (?,?)");
            PreparedStatement pstm6 = con.prepareStatement
                ("insert into npc_target (npc_sample_id, name)"
                 +" values (?,?)");
            PreparedStatement pstm7 = con.prepareStatement
                ("insert into npc_gene (npc_sample_id, gene)"
                 +" values (?,?)");

            for (Compound c : cmpds) {
                // Yields the existing or newly inserted npc_sample_id, or null when the insert
                // returns no key; in that case only the progress line is printed.
                String npcSampleId = insertSample (pstm1, pstm2, npcId, c);
                if (npcSampleId != null) {
                    // link the NCGC sample to this entry
                    try {
                        pstm3.setString(1, npcSampleId);
                        pstm3.setString(2, sampleId);
                        pstm3.executeUpdate();
                    }
                    catch (Exception ex) {}

                    String[] strs = c.get("CompoundIndication", new String[0]);
                    if (strs.length > 0) {
                        // The sample id is bound once, and only the second parameter changes per
                        // value.
                        pstm4.setString(1, npcSampleId);
                        for (String s : strs) {
                            try {
                                pstm4.setString(2, s);
                                pstm4.executeUpdate();
                            }
                            catch (Exception ex) {}
                        }
                    }

                    strs = c.get("CompoundMOA", new String[0]);
                    if (strs.length > 0) {
                        pstm5.setString(1, npcSampleId);
                        for (String s : strs) {
                            try {
                                pstm5.setString(2, s);
                                pstm5.executeUpdate();
                            }
                            catch (Exception ex) {}
                        }
                    }

                    // The target ids linked to the compound are resolved to Target entities. Each
                    // target gets a name row, and each of its genes gets a gene row.
                    String[] links = cmpdreg.getTargetLinks
                        (Target.class, c.getId());                     
                    Target[] targets = targreg.getEntities
                        (new Target[0], links);
                    if (targets.length > 0) {
                        pstm6.setString(1, npcSampleId);
                        pstm7.setString(1, npcSampleId);
                        for (Target t : targets) {
                            try {
                                pstm6.setString(2, t.getName());
                                pstm6.executeUpdate();
                            }
                            catch (Exception ex) {}
                            for (String g : t.getGenes()) {
                                try {
                                    pstm7.setString(2, g);
                                    pstm7.executeUpdate();
                                }
                                catch (Exception ex) {}
                            }
                        }
                    }
                }
                System.out.println("  ** "+sampleId
                                   +" "+npcSampleId);
            }
            
            pstm1.close();
            pstm2.close();
            pstm3.close();
            pstm4.close();
            pstm5.close();
            pstm6.close();
            pstm7.close();
        }
    }

    /**
     * Returns the first value from the first of the three fields, in the order shown, that has any
     * values, or null if none do.
     */
    String getStructure (Compound c) {
        for (String f : new String[]{"CompoundDisplay", 
                                     "CompoundStandardized",
                                     "CompoundCanonical"}) {
            String[] struc = c.get(f, new String[0]);
            if (struc.length > 0) {
                return struc[0];
            }
        }       
        return null;
    }
    
    /**
     * Looks for an npc_sample row keyed by npc_id and compound id and inserts one with name, URL
     * and structure only if none exists, so rerunning a version reuses rows. The caller owns and
     * closes both statements.
     */
    String insertSample (PreparedStatement pstm1, PreparedStatement pstm2,
                         String npcId, Compound c) throws Exception {
        String npcSampleId = null;
        
        pstm1.setString(1, npcId);
        pstm1.setString(2, c.getId());
        ResultSet rset = pstm1.executeQuery();
        if (rset.next()) {
            npcSampleId = rset.getString(1);
        }
        else {
            pstm2.setString(1, npcId);
            pstm2.setString(2, c.getId());
            pstm2.setString(3, c.getName());
            // The value is cast to String, so a non-string URL throws ClassCastException.
            pstm2.setString(4, (String)c.get("URL"));
            pstm2.setString(5, getStructure (c));
            if (pstm2.executeUpdate() > 0) {
                ResultSet rs = pstm2.getGeneratedKeys();
                if (rs.next()) {
                    npcSampleId = rs.getString(1);
                }
                rs.close();
            }
        }
        rset.close();
        
        return npcSampleId;
    }
    
    void lookup (OutputStream os, String file) throws Exception {
        // The file is closed even when lookup throws.
        InputStream is = new FileInputStream (file);
        try {
            lookup (os, is);
        }
        finally {
            is.close();
        }
    }

    /**
     * Writes a header, then one row per input line that has any target, indication or MOA; lines
     * with none only log a warning. Multiple values in a column are joined with "; ", and an empty
     * column leaves the tabs in place.
     */
    void lookup (OutputStream os, InputStream is) throws Exception {
        // Auto-flush pushes each println to the stream at once.
        PrintStream out = new PrintStream (os, true);
        BufferedReader br = new BufferedReader (new InputStreamReader (is));
        PreparedStatement pstm1 = con.prepareStatement
            ("select * from npc_ncgc_sample a, npc_target b where"
             +" a.npc_sample_id = b.npc_sample_id and a.sample_id = ? ");
        PreparedStatement pstm2 = con.prepareStatement
            ("select * from npc_ncgc_sample a, npc_indication b where"
             +" a.npc_sample_id = b.npc_sample_id and a.sample_id = ? ");
        PreparedStatement pstm3 = con.prepareStatement
            ("select * from npc_ncgc_sample a, npc_moa b where"
             +" a.npc_sample_id = b.npc_sample_id and a.sample_id = ? ");
        
        String line;
        out.println("COMPOUND\tTARGET\tINDICATION\tMOA");
        while ((line = br.readLine()) != null) {
            // Starting at -1 makes the first pass look at position 0. The id is the leading run of
            // letters, digits and '-', so "AB-12 extra" gives "AB-12", and a line starting with a
            // space gives "".
            int index = -1;
            char ch;
            do {
                ++index;
                if (index>= line.length()) {
                    break;
                }
                ch = line.charAt(index);
            }
            while (Character.isLetterOrDigit(ch) || ch == '-');
            String sample = line.substring(0, index);
            
            String[] targets = getValues (pstm1, "name", sample);
            String[] indications = getValues (pstm2, "indication", sample);
            String[] moa = getValues (pstm3, "moa", sample);
            if (targets.length > 0 || indications.length > 0 || moa.length > 0) {
                out.print(sample+"\t");
                if (targets.length > 0) {
                    out.print(targets[0]);
                    for (int i = 1; i < targets.length; ++i) {
                        out.print("; "+targets[i]);
                    }
                }
                out.print("\t");
                if (indications.length > 0) {
                    out.print(indications[0]);
                    for (int i = 1; i < indications.length; ++i) {
                        out.print("; "+indications[i]);
                    }
                }
                out.print("\t");
                if (moa.length > 0) {
                    out.print(moa[0]);
                    for (int i = 1; i < moa.length; ++i) {
                        out.print("; "+moa[i]);
                    }
                }
                out.println();
            }
            else {
                logger.warning("Can't find anything for "+sample);
            }
        }

        pstm1.close();
        pstm2.close();
        pstm3.close();
    }
    
    /**
     * Returns the distinct values of the column in first-seen order. Tabs and newlines become
     * spaces so a value cannot break the output columns.
     */
    String[] getValues (PreparedStatement pstm, String column, String sample)
        throws Exception {
        List<String> values = new ArrayList<String>();
        pstm.setString(1, sample);
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String s = rset.getString(column);
            s = s.replaceAll("[\t\n]", " ");
            // indexOf makes this check linear per value, so it suits the short lists one sample
            // yields.
            if (values.indexOf(s) < 0) {
                values.add(s);
            }
        }
        rset.close();
        
        return values.toArray(new String[0]);
    }
    
    /**
     * Prints the current defaults and exits with status 1.
     */
    static void usage (String url, String user) {
        System.err.println("Usage: NPCRegistry VERSION [OPTIONS]");
        System.err.println("where [OPTION] can be one or more of the following:");
        System.err.println(" url="+url);
        System.err.println(" user="+user);
        System.err.println(" db=DBURL");
        System.err.println(" pass=PASS");
        
        System.exit(1);
    }
    
    /**
     * Options are name=value with case-insensitive names (url, db, user, pass) and override the
     * defaults above; an unknown name only logs a warning.
     */
    public static void main (String[] argv) throws Exception {
        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";
        String db = null;
        
        if (argv.length == 0) {
            usage (url, user);
        }
        
        List<String> opts = new ArrayList<String>();
        // Arguments are scanned last to first, so opts.get(0) is the last plain argument. Text
        // with an '=' is an option split at the first '=', so "pass=a=b" sets pass to "a=b".
        for (int i = argv.length; --i >= 0; ) {
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) {
                opts.add(argv[i]);
            }
            else {
                if (toks[0].equalsIgnoreCase("url")) {
                    url = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("db")) {
                    db = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("user")) {
                    user = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("pass")) {
                    pass = toks[1];
                }
                else {
                    logger.warning("Unknown option: "+argv[i]);
                }
            }
        }

        // The JDBC URL has no default, so the program stops without it.
        if (db == null) {
            logger.warning("No db option specified!");
            usage (url, user);
        }
        
        if (opts.isEmpty()) {
            usage (url, user);
        }

        logger.info(" URL: "+url+" DB: "+db+" USER: "+user);
        // The log shows one '*' per password character instead of the password.
        StringBuilder mask = new StringBuilder ();
        for (int j = 0; j < pass.length(); ++j) {
            mask.append("*");
        }
        logger.info("PASS: "+mask);
        // This value is passed to lookup as the name of the file of sample ids.
        String version = opts.get(0);
        logger.info(" VERSION: "+version);
        
        DataSource ds = new DefaultDataSource (url);
        if (user != null) {
            ds.setCredential(new Credential (user, pass));
        }

        NPCRegistry npc = new NPCRegistry (ds, db);
        npc.lookup(System.out, version);
        npc.close();
    }
}
