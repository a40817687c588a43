/*
 * Reads serialized curations of compounds from a JDBC table, keeps only rows whose record_id
 * matches no registered curation session, and copies each one's entries onto its compound. From
 * main, showCurations opens a Swing console while a background worker loads and pre-applies the
 * new curations in memory; the console's Apply button then registers them and updates the
 * compounds. apply(String, boolean) does the same in one headless pass, registering as it reads
 * unless it is a try run. The props map is shared: getNewCurations fills it with each curation's
 * database row, and the console's detail view reads it.
 */
package tripod.util.registrar;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.jidesoft.utils.Lm;

import gov.nih.ncgc.util.Base64;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.jdesktop.swingworker.SwingWorker;

import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultCuration;
import tripod.core.DefaultDataSource;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;
import tripod.ui.content.CompoundContent;
import tripod.ui.content.CompoundRecordViewPanel;
import tripod.ui.content.ContentManager;

public class ApplyCuration {
    
    private static final Logger logger = 
        Logger.getLogger(ApplyCuration.class.getName());

    /**
     * XRef names that apply(Compound, Curation) drops from a compound before adding a curation's
     * own XRef ids; filled once in the static block.
     */
    static final Set<String> Xref_Selection;
        
    /**
     * All registries below come from this locator, so it must be set before getRegistry is called.
     */
    private DataSourceLocator locator;
    private CompoundRegistry compoundRegistry;
    private CurationRegistry curationRegistry;
    private XRefRegistry xregRegistry;
    /**
     * Obtained from xregRegistry.createXRef at construction; its id is added to every compound
     * that gets a curation.
     */
    private XRef curatedXRef;  
    
    class CuratorConsolePanel extends CompoundRecordViewPanel {
        /**
         * Built from the key set of curations and fed to the parent view; Delete removes entries
         * from both so they stay in step.
         */
        EventList<Entity> compounds;
        Map<Compound, List<Curation>> curations;
        /**
         * Built here but placed by CuratorConsole, which puts it on the right of the split pane
         * through getCurationDetailPane.
         */
        JPanel curationDetailPane;
        JEditorPane area;
        
        CuratorConsolePanel (ContentManager conman) throws Exception {
            super (new CompoundContent (conman));
            
            JPanel pane = new JPanel (new BorderLayout (0, 5));
            pane.add(new JScrollPane (area = new JEditorPane ()));
            area.setEditable(false);
            area.setContentType("text/html");
            
            JPanel bp = new JPanel (new GridLayout (1, 2, 3, 0));
            JButton btn = new JButton ("Apply");
            // A failure during Apply is only printed to the console, so the user sees no error in
            // the window.
            btn.addActionListener(new ActionListener () {
                        public void actionPerformed (ActionEvent e) {
                            try {
                                applyCuration ();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
            bp.add(btn);
            btn = new JButton ("Delete");
            // Delete only drops the compound from this console's map and list; nothing in the
            // database or registries changes, and a later Apply skips it.
            btn.addActionListener(new ActionListener () {
                        public void actionPerformed (ActionEvent ev) {
                            Entity e = getContent().getEntity();
                            logger.info("Deleting curation for "+e.getId());
                            Compound c = (Compound)e;
                            // The index is taken before removal so the view can select whatever
                            // slid into that slot: deleting index 2 of 5 shows the new index 2,
                            // while deleting index 4 of 5 falls back to index 3.
                            int index = compounds.indexOf(c);
                            curations.remove(c);
                            compounds.remove(c);
                            
                            if (index < compounds.size()) 
                                updateView (index);
                            else
                                updateView (index-1);
                        }
                    });
            bp.add(btn);
            JPanel p = new JPanel ();
            p.add(bp);
            pane.add(p, "South");
            
            curationDetailPane = pane;
        }
        
        /**
         * Compounds were already changed in memory by apply(Compound, Curation) while loading, so
         * the single update per compound after its curations are registered also saves those field
         * changes.
         */
        void applyCuration () throws Exception {
            for (Map.Entry<Compound, List<Curation>> me : 
                     curations.entrySet()) {
                Compound c = me.getKey();
                
                for (Curation cur : me.getValue()) {
                    // the id it has is its number in this console; the registry gives its own
                    ((DefaultCuration)cur).setId(null);
                    // The id stored on the compound comes from the object the registry returns,
                    // not from cur.
                    Curation curation = (Curation)curationRegistry.register
                        (null, cur);
                    c.addCuration(curation.getId());
                    c.addXRef(curatedXRef.getId());
                }
                c.addXRef(curatedXRef.getId());
                compoundRegistry.update(c);
            }
            // The count comes from the compounds list, which has shrunk by each Delete.
            logger.info(compounds.size()+" compounds updated!");
            curations.clear();
        }

        /**
         * Replaces the map and rebuilds the list from its keys. A null map throws here, and
         * LoadCurations.done catches and prints that.
         */
        public void setCurations (Map<Compound, List<Curation>> curations) {
            this.curations = curations;
            compounds = new BasicEventList();
            compounds.addAll(curations.keySet());
            // Selects the first compound so the detail pane is filled at once.
            updateView (0);
        }
        
        public Map<Compound, List<Curation>> getCurations () {
            return curations;
        }
        
        /**
         * Adds one text block per curation of the shown entity to the HTML pane; the caret reset
         * scrolls the pane back to the top.
         */
        protected void show (Entity e) {
            super.show(e);
            StringBuilder sb = new StringBuilder ("<html><pre>");
            for (Curation c : getCurations(e)) {
                sb.append(">>> Curation for " + e.getId()+ " <<<\n");
                showCuration (c, sb);
            }
            area.setText(sb.toString());
            area.setCaretPosition(0);
        }
        
        void showCuration (Curation c, StringBuilder sb) {
            // Only curations loaded in the current run have a row in props; any other curation is
            // skipped with no output.
            Map p = props.get(c);
            if (p == null)
                return;
            
            // Writes the curator, then every column of the source row in name order (props values
            // are TreeMaps), then the session fields and the numbered entries.
            sb.append("Curator: "+c.getCurator().getName() + "\n");
            for (Object o : p.entrySet()) {
                Map.Entry me = (Map.Entry)o;
                sb.append(me.getKey()+": "+me.getValue()+"\n");
            }
            sb.append("Session: "+c.getSession().getSessionId()+"\n");
            sb.append("ClientId: "+c.getSession().getClientId()+"\n");
            sb.append("ClientVersion: "+c.getSession().getClientVersion() + "\n");
            sb.append("ClientDb: "+c.getSession().getClientDbVersion() + "\n");
                
            Curation.Entry[] entries = c.getEntries();
            if (entries != null) {
                sb.append("Entries: "+entries.length+"\n");
                for (int i = 0; i < entries.length; ++i) {
                    // %1$3d right-aligns the 1-based index in three characters, so entry 7 prints
                    // as two spaces then 7, followed by two more spaces.
                    sb.append
                        (String.format("%1$3d ", i+1)
                         +" "+entries[i].getName()
                         +"["+"old="+entries[i].getOldValue()
                         +" new="+entries[i].getNewValue()+"]"+"\n");
                }
            }
            sb.append("\n");
        }
        
        protected EventList<Entity> getEntityList () { 
            return compounds; 
        }
        /**
         * Returns an empty array for a null entity or a compound with no entry, so callers can
         * loop without null checks.
         */
        protected Curation[] getCurations (Entity e) {
            List<Curation> curations = e != null ? this.curations.get((Compound)e) : null;
            return (curations != null ? curations.toArray(new Curation[0]) : 
                    new Curation[0]);
        }

        JComponent getCurationDetailPane () { return curationDetailPane; }
    }
    
    class CuratorConsole extends JFrame {
        CuratorConsolePanel console;
        
        /**
         * The checked exception from the panel is printed and rethrown unchecked; the
         * ApplyCuration constructor catches it and rethrows it.
         */
        CuratorConsole (ContentManager conman) {
            try {
                console = new CuratorConsolePanel (conman);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException (ex);
            }
            
            // Closing this window ends the whole JVM.
            setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
            JSplitPane split = new JSplitPane ();
            split.setLeftComponent(console);
            split.setRightComponent(console.getCurationDetailPane());
            getContentPane().add(split);
            
            setTitle ("Curation Console");
            pack ();
        }
        
        void setCurations (Map<Compound, List<Curation>> curations) {
            console.setCurations(curations);
        }
    }
    
    /*
     * load curations from database
     */
    class LoadCurations extends SwingWorker<Map<Compound, List<Curation>>, Void> {
        String dbUrl;

        LoadCurations (String dbUrl) {
            this.dbUrl = dbUrl;
        }

        /**
         * Runs getNewCurations off the event thread; on failure the stack trace is printed and
         * null is returned.
         */
        protected Map<Compound, List<Curation>> doInBackground() {
            Map<Compound, List<Curation>> curations = null;
            try {
                curations = getNewCurations (dbUrl);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return curations;
        }

        /**
         * Runs on the event thread, so the console can be updated here; the console is the
         * enclosing ApplyCuration's field.
         */
        protected void done() {
            try {
                Map<Compound, List<Curation>> curations = get();
                console.setCurations(curations);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Per curation, a map of column name to value from its database row; written on the worker
     * thread and read on the event thread, hence a concurrent map.
     */
    Map<Curation, Map> props = new ConcurrentHashMap<Curation, Map> ();
    CuratorConsole console;
    
    static {
        // initialize the jdbc driver
        try {
            // Loading the driver class lets DriverManager resolve the database URLs; if it fails
            // the process exits while the class is first loaded.
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        
        // These names are matched against XRef.getName() in the XRef branch of apply(Compound,
        // Curation).
        Set<String> set = new HashSet<String>();
        set.add("FDA drugs@FDA");
        set.add("FDA orange book");
        set.add("FDA NDC");
        set.add("FDA OTC");
        set.add("FDA green book");
        
        set.add("UK NHS");
        set.add("Canada");
        set.add("Japan");
        set.add("EMA human approved");
        set.add("EMA veterinary approved");
        
        set.add("USAN");
        set.add("INN");
        
        set.add("US DEA");
        set.add("Tariff");
        set.add("FDA maximum daily dose");
        
        set.add("KEGG");
        
        Xref_Selection = set;
    }

    /**
     * Order matters: getRegistry needs the locator, and createXRef needs xregRegistry. The console
     * is built last and shares the same locator through its ContentManager.
     */
    public ApplyCuration (DataSource ds) throws Exception {
        locator = new DataSourceLocator (ds);
        compoundRegistry = getRegistry (CompoundRegistry.class);
        curationRegistry = getRegistry (CurationRegistry.class);
        xregRegistry = getRegistry (XRefRegistry.class);
        curatedXRef = xregRegistry.createXRef
            ("Community curation", XRef.Type.Collection);
        try {
            console = new CuratorConsole
                (new ContentManager (locator));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public <T extends EntityRegistry> T getRegistry (Class<T> c)
        throws RegistryException {
        return locator.getRegistry(c);
    }
    
    /**
     * Shows the frame first, then clears props so details from an earlier load are dropped;
     * loading runs asynchronously and this method returns at once.
     */
    public void showCurations (String dbUrl) throws Exception {
        console.setVisible(true);
        props.clear();
        new LoadCurations (dbUrl).execute();
    }
    
    /**
     * Reads compound rows in record_id order; record_id serves as the session id, and a row counts
     * as new only when a search for session:<record_id> finds nothing. Results are grouped per
     * compound in a TreeMap, so Compound's natural ordering sets the console order.
     */
    public Map<Compound, List<Curation>> getNewCurations (String dbUrl) 
        throws Exception {
        Connection con = DriverManager.getConnection(dbUrl);
        Map<Compound, List<Curation>> curations =
            new TreeMap<Compound, List<Curation>> ();
        int count = 0;
        try {
        PreparedStatement pstm = con.prepareStatement
            ("select * from curation_record where entity_type = ? order by record_id");
        pstm.setString(1, "tripod.core.DefaultCompound");

        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String obj = rset.getString("curation_obj");
            String entId = rset.getString("entity_id");
            String sessId = rset.getString("record_id");

            // Only the first matching compound is used; a row whose compound is missing is logged
            // and skipped.
            Compound[] cmpds = compoundRegistry.getEntities(new Compound[0], new String[]{entId});
            if (cmpds.length == 0) {
                logger.warning("Compound "+entId+" doesn't exist!");
                continue;
            }

            Curation[] cur = curationRegistry.search
                (new EntityQuery ("session:"+sessId), new Curation[0]);
            if (cur.length == 0) { // new curation
                Curation curation = (Curation)Base64
                    .decodeToObject(obj);
                // The session id is replaced by record_id so later runs find this curation once
                // registered. The id is a running number: the third new curation gets "3", which
                // applyCuration clears before registering.
                curation.getSession().setSessionId(sessId);
                ((DefaultCuration)curation).setId(String.valueOf(count+1));

                List<Curation> list = curations.get(cmpds[0]);
                if (list == null) {
                    curations.put(cmpds[0], list = new ArrayList<Curation>());
                }

                // Every column of the row, curation_obj included, is kept for the detail pane.
                Map p = new TreeMap ();
                for (int c = 0; c < rset.getMetaData().getColumnCount(); ++c) {
                    String name = rset.getMetaData().getColumnName(c+1);
                    p.put(name, rset.getObject(c+1));
                }
                props.put(curation, p);
                list.add(curation);

                ++count;
            }
        }

        rset.close();
        pstm.close();
        } finally {
            con.close();
        }
        // now apply curations
        for (Map.Entry<Compound, List<Curation>> me : curations.entrySet()) {
            Compound c = me.getKey();
            for (Curation curation : me.getValue()) {            
                apply (c, curation);
            }
        }
        
        logger.info(count+" new curation(s) spanning "+curations.size()+" compound(s)!");

        return curations;
    }
    
    /**
     * Headless variant: each new curation is applied and, unless tryrun is set, registered and
     * saved at once. Every found compound, new or not, is then checked for the curated XRef; count
     * includes curations that were only logged during a try run.
     */
    public void apply (String dbUrl, boolean tryrun) throws Exception {
        Connection con = DriverManager.getConnection(dbUrl);
        int count = 0;
        try {
        PreparedStatement pstm = con.prepareStatement
            ("select record_id,entity_id,curation_obj from curation_record where entity_type = ? order by record_id");
        pstm.setString(1, "tripod.core.DefaultCompound");

        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String obj = rset.getString("curation_obj");
            String entId = rset.getString("entity_id");
            String sessId = rset.getString("record_id");

            Compound[] cmpds = compoundRegistry.getEntities
                (new Compound[0], new String[]{entId});
            if (cmpds.length == 0) {
                logger.warning("Compound "+entId+" doesn't exist!");
                continue;
            }

            Curation[] curations = curationRegistry.search
                (new EntityQuery ("session:"+sessId), new Curation[0]);

            Compound c = cmpds[0];
            if (curations.length == 0) { // new curation
                Curation curation = (Curation)Base64
                    .decodeToObject(obj);
                curation.getSession().setSessionId(sessId);
                apply (c, curation);
                
                if (tryrun) {
                    logger.info("Curation will be applied:\n"+curation);
                }
                else {
                    curation = (Curation)curationRegistry.register(null, curation);
                    c.addCuration(curation.getId());
                    c.addXRef(curatedXRef.getId());
                    compoundRegistry.update(c);
                    logger.info("Applied curation "+curation.getId()+" to"
                                +" compound "+entId);
                }
                
                ++count;
            }

            // In a try run the XRef added for a new curation is never set above, so this block
            // runs for those compounds too but only logs and changes memory.
            if (!c.contains("XRef", curatedXRef.getId())) {
                logger.info("Update curation XRef for compound "+entId);
                c.addXRef(curatedXRef.getId());
                if (!tryrun)
                    compoundRegistry.update(c);
            }
        }

        rset.close();
        pstm.close();
        } finally {
            con.close();
        }

        logger.info(count+" new curation(s) applied!");
    }
    
    /*
     * this modifies compound c with values from curation
     */
    void apply (Compound c, Curation curation) throws Exception {
        // Entries are applied in order, so a later entry with the same name overwrites an earlier
        // one; names not listed here are ignored.
        for (Curation.Entry e : curation.getEntries()) {
            Object value = e.getNewValue();
            String name = e.getName();
            if (name.equals("Name") 
                || name.equals("CompoundIndication")
                || name.equals("CompoundMOA")
                || name.equals("CompoundStereoChemistry")) {
                c.set(name, value);
            }
            else if (name.equals("URL")) {
                // Removes every double quote, so a value of "abc" in quotes becomes abc; null is
                // stored as null.
                if (value != null)
                    value = ((String)value).replaceAll("\"","");
                c.set(name, value);
            }
            else if (name.equals("CompoundDisplay")) {
                // The ext object is cleared first; a null new value becomes the empty string,
                // stored as a one-element array.
                c.setExtObj(null);
                if (value == null)
                    value = "";
                c.set("CompoundDisplay", new String[]{(String)value});
            }
            else if (name.equals("Synonyms")) {
                // Synonyms and CAS numbers replace the whole field; the new value must be an
                // Object[] of strings.
                Object[] syns = (Object[])value;
                c.remove("Synonyms");
                for (Object s : syns)
                    c.addSynonym((String)s);
            }
            else if (name.equals("CompoundCAS")) {
                Object[] cas = (Object[])value;
                c.remove("CompoundCAS");
                for (Object s : cas)
                    c.add("CompoundCAS", s);
            }
            else if (name.equals("XRef")) {
                // Current XRefs are fetched to read their names. Those named in Xref_Selection are
                // dropped and the rest kept, then the curation's ids are appended: with KEGG and P
                // present and a value of [A], the result is P then A.
                XRef[] xrefs = xregRegistry.getEntities
                    (new XRef[0], c.getXRefs());
                List<String> keep = new ArrayList<String>();
                for (XRef x: xrefs) {
                    String xid = x.getId();
                    // only add xrefs that aren't part of the selection
                    if (!Xref_Selection.contains(x.getName()))
                        keep.add(xid);
                }
                c.remove("XRef");
                c.addXRef(keep.toArray(new String[0]));
                for (Object v : (Object[])value)
                    c.addXRef((String)v);
            }
        }
    }
    
    /**
     * The defaults below are used unless overridden; with no arguments only the usage text is
     * printed.
     */
    public static void main (String[] argv) throws Exception {
        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";
        boolean tryrun = false;
        if (argv.length == 0) {
            System.err.println("Usage: ApplyCuration [OPTIONS] DB_URL");
            System.err.println
                ("where [OPTION] can be one or more of the following:");
            System.err.println(" url="+url);
            System.err.println(" user="+user);
            System.err.println(" pass="+"****");
            System.err.println(" try-run="+tryrun);
            System.exit(1);
        }
        
        String dbUrl = null;
        // Arguments are scanned right to left. Any argument that does not split into exactly two
        // parts on = is taken as DB_URL, so the leftmost such argument wins, and pass=a=b would
        // also become the DB_URL. Unknown keys are ignored.
        for (int i = argv.length; --i >= 0; ) {
            String[] toks = argv[i].split("=");
            if (toks.length != 2) {
                dbUrl = argv[i];
            }
            else {
                if (toks[0].equalsIgnoreCase("url")) {
                    url = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("user")) {
                    user = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("pass")) {
                    pass = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("try-run")) {
                    // Boolean.valueOf gives true only for true in any letter case; any other text
                    // gives false.
                    tryrun = Boolean.valueOf(toks[1]);
                }
            }
        }
        
        if (dbUrl == null) {
            System.err.println("No DB_URL specified!");
            System.exit(1);
        }
        
        logger.info("URL: "+url+" USER: "+user);
        logger.info(" DB: "+dbUrl);
        logger.info("Try run: "+tryrun);
        
        DataSource ds = new DefaultDataSource (url);
        if (user != null)
            ds.setCredential(new Credential (user, pass));
        DataSourceAuthenticator.setSwingAuthenticator(ds);
        
        Lm.verifyLicense("Sample Institute", "Sample Lab", 
                         "YOUR_LICENSE_KEY");

        // This path always goes through the console; tryrun is only logged here.
        ApplyCuration curation = new ApplyCuration(ds);
        curation.showCurations(dbUrl);
    }    
}
