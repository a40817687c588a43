/*
 * Classifies the assays grouped under a summary assay and stores each result as an enum ordinal in
 * the classification columns of assay and assay_data. classify first reads the member assays with
 * their row counts. It labels large assays and counterscreen-titled assays directly, then labels
 * the rest as confirmation or counterscreen from the samples they share with the summary assay's
 * outcome-5 compounds. Assays that are still unmatched go to classifySamples, which labels each
 * sample through checkQuery and checkVendorCatalog. The six prepared statements are created once
 * in the constructor, reused with fresh parameters on every call, and released by shutdown.
 */
package mlbd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MLBDClassify extends MLBDBase {
    private static final Logger logger = Logger.getLogger
        (MLBDClassify.class.getName());

    /**
     * Lists every assay whose summary column equals the parameter, with its assay_data row count,
     * largest first. classify uses that count both for the size threshold and as the denominator
     * of the active ratio.
     */
    static final String SQLGetAssays =
        "select a.aid,a.type,a.source,a.name,count(1) as cnt from assay a, assay_data b\n"+
        "where a.aid = b.aid and a.summary = ?\n"+
        "group by a.aid, a.type,a.source,a.name\n"
        +"order by cnt desc";   

    static final String SQLUpdateAssayClass = 
        "update assay set classification = ? where aid = ?";
    
    static final String SQLUpdateSampleClass =
        "update assay_data set classification = ? where aid=? and sid=?";
    
    static final String SQLGetSamples = 
        "select sid,cid from assay_data where aid = ?";

    /**
     * Returns a row when the sid itself is registered under the source named MLSMR.
     */
    static final String SQLCheckMLSMR1 =
        "select * from source_substance a, source b\n"
        +"where b.name='MLSMR' and a.source_id=b.source_id\n"
        +"and a.sid=?";
    
    /**
     * Returns a row when any MLSMR-sourced substance has the given cid, so it can match a compound
     * deposited under a different sid.
     */
    static final String SQLCheckMLSMR2 = "select * \n"
        +"from source_substance a, source b, substance c\n"
        +"where b.name = 'MLSMR'\n"
        +"and b.source_id = a.source_id\n"
        +"and c.sid = a.sid\n"
        +"and c.cid = ?";
    
    /**
     * These ordinals are what gets written to assay.classification, so reordering or inserting
     * constants changes the meaning of values already stored.
     */
    enum AssayClass { 
        PRIMARY, 
            COUNTERSCREEN,
            CONFIRMATION, 
            ALTERNATE, 
            ORTHOGONAL, 
            SELECTIVITY
            };
    
    /**
     * These ordinals are written to assay_data.classification, so the same ordering rule applies.
     */
    enum SampleClass { MLSMR, PURCHASED, SYNTHESIZED };
    
    PreparedStatement pstmGetAssays;
    PreparedStatement pstmUpdateAssayClass;
    PreparedStatement pstmUpdateSampleClass;
    PreparedStatement pstmGetSamples;
    PreparedStatement pstmCheckMLSMR1;
    PreparedStatement pstmCheckMLSMR2;
    
    /**
     * All statements are prepared on the connection supplied by the base class and reused by every
     * later call.
     */
    MLBDClassify (String dbUrl) throws SQLException {
        super (dbUrl);
        
        Connection con = getConnection();
        pstmGetAssays = con.prepareStatement(SQLGetAssays);
        pstmUpdateAssayClass = con.prepareStatement(SQLUpdateAssayClass);
        pstmUpdateSampleClass = con.prepareStatement(SQLUpdateSampleClass);
        pstmGetSamples = con.prepareStatement(SQLGetSamples);
        pstmCheckMLSMR1 = con.prepareStatement(SQLCheckMLSMR1);
        pstmCheckMLSMR2 = con.prepareStatement(SQLCheckMLSMR2);
    }

    /**
     * classify the assays under a summary assay, then the samples
     * of the secondary assays that remain unclassified..
     */
    void classify (String summary) throws Exception {
    	pstmGetAssays.setString(1, summary);
        ResultSet rset = pstmGetAssays.executeQuery();
                
        List<String> secondary = new ArrayList<String>();
        Map<String, String> titles = new HashMap<String,String>();
        Map<String, Integer> samples = new HashMap<String, Integer>();
        String source = null;
        int count = 0;
        
        // Each row is one member assay. Assays with more than 2500 rows are labelled at once,
        // smaller ones whose title contains "counterscreen" or "Counterscreen" become
        // COUNTERSCREEN, and all others are deferred to the secondary list.
        while (rset.next()) {
            String aid = rset.getString("aid");
            int type = rset.getInt("type");
            int size = rset.getInt("cnt");
            String src = rset.getString("source");
            String name = rset.getString("name");
            
            samples.put(aid, rset.getInt("cnt"));
            titles.put(aid, name);
            
            // Only the first row's source is kept; a later mismatch is logged but classification
            // continues.
            if (source == null) {
                source = src;
            }
            else {
                if (!source.equals(src)) {
                    logger.warning("Summary assay "+summary+" contains assays "
                                   +"from multiple sources!");
                }
            }

            // With 3000 rows, type 1 gives PRIMARY (ordinal 0) and type 0 gives ALTERNATE (ordinal
            // 3).
            if (size > 2500) {
                AssayClass cls = type==0? AssayClass.ALTERNATE
                    : AssayClass.PRIMARY;
                
                pstmUpdateAssayClass.setInt(1, cls.ordinal());
                pstmUpdateAssayClass.setString(2, aid);
                if (pstmUpdateAssayClass.executeUpdate() > 0) {                 
                    System.out.println(aid+": "+cls+" "+cls.ordinal());                 
                }
            }
            else {
                if (name.indexOf("counterscreen") >=0 
                    || name.indexOf("Counterscreen") >= 0) {
                    pstmUpdateAssayClass.setInt
                        (1, AssayClass.COUNTERSCREEN.ordinal());
                    pstmUpdateAssayClass.setString(2, aid);
                    if (pstmUpdateAssayClass.executeUpdate() > 0) {
                        System.out.println(aid+": COUNTERSCREEN");   
                    }
                }
                else {
                    secondary.add(aid);
                }
            }
            ++count;
        }
        rset.close();
        
        // No rows means the summary matched no assay with data, so nothing was updated and there
        // is nothing to commit.
        if (count==0) {
            logger.warning(summary+" is not an summary assay!");
            return;
        }

        /*
         * now assign secondary assays
         */
        logger.info("Now classifying "+secondary.size()+" secondary assays...");
        // Commits the direct labels from the first pass before returning.
        if (secondary.isEmpty()) {
            con.commit();
            return;
        }
        
        // Secondary aids are inlined unquoted into an IN list by format, and the summary aid is
        // bound to the single placeholder. The EXISTS clause keeps only samples whose cid has
        // outcome 5 in the summary assay, and distinct sids are counted per secondary assay and
        // outcome.
        StringBuilder sql = new StringBuilder
            ("select a.aid,a.outcome,count(distinct a.sid) as cnt\n"
             +"from assay_data a\n"+
             "where a.aid in "+format(secondary, false));
        sql.append("\nand exists (select 1 from assay_data\n"
                   +"      where aid=? and outcome=5 and cid=a.cid)\n"
                   +"group by a.aid, a.outcome\n"
                   +"order by a.aid");
        System.err.println("SQL: "+sql);
        
        // find() is used, so any title containing "Confirm" or "confirm", including
        // "Confirmatory", matches.
        Pattern pat = Pattern.compile("[Cc]onfirm(ation)*");
        PreparedStatement stm = con.prepareStatement(sql.toString());
        stm.setString(1, summary);
        rset = stm.executeQuery();
        // A TreeMap makes the assays get processed in ascending aid-string order.
        Map<String, Map<Integer, Integer>> outcomes =
        	new TreeMap<String, Map<Integer,Integer>>();
        
        while (rset.next()) {
            String aid = rset.getString("aid");
            int outcome = rset.getInt("outcome");
            Map<Integer, Integer> m = outcomes.get(aid);
            if (m == null) {
                outcomes.put(aid, m = new HashMap<Integer, Integer>());
            }
            m.put(outcome, rset.getInt("cnt"));
        }
        rset.close();
        stm.close();
        
        // Outcome-2 counts from the filtered query are divided by the assay's full row count from
        // the first query. For example, 30 of 100 gives 0.3 > 0.2 and so CONFIRMATION, 10 of 100
        // gives COUNTERSCREEN, and no outcome-2 row also gives COUNTERSCREEN. A confirm match in
        // the title then overrides the result to CONFIRMATION.
        for (Map.Entry<String, Map<Integer, Integer>> me : outcomes.entrySet()) {
            String aid = me.getKey();
            Map<Integer,Integer> out = me.getValue();
            Integer actives = out.get(2);
            Integer total = samples.get(aid);
            AssayClass cls;
            
            if (actives != null) {
                cls = (double)actives/total > 0.2
                    ? AssayClass.CONFIRMATION: AssayClass.COUNTERSCREEN;
            }
            else {
                cls = AssayClass.COUNTERSCREEN;
            }

            String name = titles.get(aid);
            Matcher m = pat.matcher(name);
            if (m.find()) {
                cls = AssayClass.CONFIRMATION;
            }
            
            pstmUpdateAssayClass.setInt(1, cls.ordinal());
            pstmUpdateAssayClass.setString(2, aid);
            if (pstmUpdateAssayClass.executeUpdate() > 0) {
                System.out.println(aid+": "
                                   +cls+" "+actives+"/"+total);
            }

            // After this loop, secondary holds only assays with no sample sharing an outcome-5
            // compound with the summary; these are listed and then passed on to sample
            // classification.
            secondary.remove(aid);
        }
        // This single commit covers the labels from both passes.
        con.commit();
        
        logger.info(secondary.size()+" secondary assays were not directly "
                    +"involved in probe optimization!");
        for (String aid : secondary) {
            System.err.println(" ** "+aid);
        }
            
        /*
         * now process the samples
         */
        for (String aid : secondary) {
            // Each call commits its own sample updates.
            classifySamples (aid); 
        }
    }
    
    /**
     * Chooses a class for each sample in priority order: sid in MLSMR, then cid in MLSMR under
     * another sid (labelled SYNTHESIZED), then cid found by the vendor search (PURCHASED), else
     * SYNTHESIZED. Only rows the update actually changed are tallied. The TreeMap prints the
     * tallies in enum order after one commit at the end.
     */
    void classifySamples (String aid) throws Exception {
        pstmGetSamples.setString(1, aid);
        ResultSet rset = pstmGetSamples.executeQuery();
        Map<SampleClass, Integer> counts =
            new TreeMap<SampleClass, Integer>();
    
        while (rset.next()) {
            String sid = rset.getString("sid");
            String cid = rset.getString("cid");
            
            SampleClass cls;
            if (checkQuery (pstmCheckMLSMR1, sid)) {
                cls = SampleClass.MLSMR;
            }
            else if (checkQuery (pstmCheckMLSMR2, cid)) {
                cls = SampleClass.SYNTHESIZED;
            }
            else if (checkVendorCatalog (cid)) {
                cls = SampleClass.PURCHASED;
            }
            else {
                cls = SampleClass.SYNTHESIZED;
            }

            pstmUpdateSampleClass.setInt(1, cls.ordinal());
            pstmUpdateSampleClass.setString(2, aid);
            pstmUpdateSampleClass.setString(3, sid);
            if (pstmUpdateSampleClass.executeUpdate() > 0) {
                Integer c = counts.get(cls);
                counts.put(cls, c == null ? 1 : c+1);
                System.out.println(aid+": "+"sid="+sid+" cid="
                                   +cid+" => "+cls);
            }
        }
        rset.close();

        con.commit();
        logger.info("Sample summary for assay "+aid);
        for (Map.Entry<SampleClass, Integer> me : counts.entrySet()) {
            System.out.println(me.getKey()+"="+me.getValue());
        }
        System.out.println();
    }
    
    /**
     * True when the query returns at least one row; only the first row is inspected, and the id is
     * bound to the statement's single placeholder.
     */
    boolean checkQuery (PreparedStatement pstm, String id) 
        throws SQLException {
        pstm.setString(1, id);

        ResultSet rset = pstm.executeQuery();
        boolean ok = false;
        if (rset.next()) {
            ok = true;
        }
        rset.close();
        
        return ok;
    }

    /**
     * Captures the digits of the first Count element in a search response; the compiled pattern is
     * shared by all calls on this instance.
     */
    Pattern regex = Pattern.compile("<Count>(\\d+)</Count>");
    
    /**
     * Sends a search request for substances with this cid restricted to a vendor source category,
     * with the cid concatenated into the query unencoded. The response is read line by line until
     * the first Count element, and the result is true only when that count is positive. A response
     * with no Count line gives false.
     */
    boolean checkVendorCatalog (String cid) throws Exception {
        URL url = new URL 
            ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pcsubstance&term="+cid
             +"[scid]%20AND%20%22Substance%20Vendors%22[sourcecategory]%20NOT%20ZINC[SourceName]&retmax=10");
        
        BufferedReader br = new BufferedReader
            (new InputStreamReader (url.openStream ()));
        String line; int cnt = 0;
        try {
            while ((line = br.readLine()) != null) {
                Matcher m = regex.matcher(line);
                if (m.find()) {
                    cnt = Integer.parseInt(m.group(1));
                    break;
                }
            }
        }
        finally {
            br.close();
        }

        return cnt>0;
    }
    
    /**
     * Renders the collection as a parenthesized, comma-separated list for an SQL IN clause; for
     * example, [101, 202] becomes "(101,202)". An empty collection gives "()", which classify
     * never passes because it returns early when secondary is empty.
     */
    String format (Collection c, boolean quote) {
        StringBuilder sb = new StringBuilder ("(");
        if (!c.isEmpty()) {
            Iterator it = c.iterator();
            sb.append(it.next().toString());
            while (it.hasNext()) {
                Object obj = it.next();
                sb.append(","+(quote ? "'":"")+obj+(quote ? "'":""));
            }
        }
        
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * The statements are closed before the base class's shutdown runs.
     */
    @Override
    public void shutdown() throws SQLException {
        pstmGetAssays.close();
        pstmUpdateAssayClass.close();
        pstmUpdateSampleClass.close();
        pstmGetSamples.close();
        pstmCheckMLSMR1.close();
        pstmCheckMLSMR2.close();
        super.shutdown();
    }

    /**
     * Each argument is treated as a summary aid and classified in turn by one instance; with no
     * arguments the program exits with status 1.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDClassify SUMMARY...");
            System.exit(1);
        }

        MLBDClassify loader = new MLBDClassify
            ("jdbc:oracle:thin:mlbd/PASSWORD@db.example:1521:biodw");
        for (String a : argv) {
            logger.info("classifying assay \""+a+"\"...");
            loader.classify(a);
        }
        loader.shutdown();
    }
}
