/*
 * Finds stored structures that match a query molecule by exact, substructure or similarity search,
 * and turns them into Hit objects that carry per-assay references. A static map from structure id
 * to integer fingerprint is shared by all instances and filled from the database on first use. The
 * fingerprint dimensions must be read from jchemproperties before that map is loaded. Each search
 * expands the query, screens every cached fingerprint against each expanded form, then loads the
 * surviving structures to verify or wrap them. tidyResults then reattaches assay references, drops
 * hits without any and sorts. Progress moves from 0 to 100: screening takes 50 points,
 * verification 25 and tidying 25.
 */
package gov.nih.ncgc.spotlite;

import chemaxon.formats.MolFormatException;
import chemaxon.sss.search.MolSearch;
import chemaxon.struc.MDocument;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.assay.Substance;
import gov.nih.ncgc.util.ChemUtil;
import gov.nih.ncgc.util.TautomerGenerator;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoundedRangeModel;

public class SubstanceSearch {

    /**
     * Maps structure cd_id to its fingerprint of FP_NUMINTS ints. It stays null until refreshCache
     * runs. Iteration is wrapped in synchronized(cache) because a synchronizedMap only locks
     * single calls, not a walk over entrySet.
     */
    static Map<Long, int[]> cache = null;
    /**
     * Stays zero until configCache runs. These values are passed to generateFingerprintInInts so
     * that query fingerprints have the same length as the cached rows.
     */
    private static int FP_NUMINTS = 0, FP_DEPTH = 0, FP_LENGTH = 0;
    /**
     * Caps the tautomers produced by taugen, both when expanding the query and when expanding each
     * target.
     */
    private static final int MAX_TAUTOMERS = 99;

    /*
     * Hit is a substance that is represented by an assay compound
     * that matches the user's query. 
     */
    public static class Hit {
        public Hit(Substance substance, double similarity) {
            this.substance = substance;
            this.similarity = similarity;
        }
        /**
         * Used by exact, substructure and sid lookups, which leave similarity at its default of
         * 0.0.
         */
        public Hit(Substance substance) {
            this.substance = substance;
        }

        public Substance getSubstance () { return substance; }
        public double getSimilarity () { return similarity; }

        public Substance substance;
        public double similarity;   /* tanimoto similarity */
        /**
         * Keyed by refid, so a later row for the same assay overwrites the earlier compound.
         */
        public Map<Integer, Substance> refs = new HashMap<Integer, Substance>();
    }

    private Connection con;
    /**
     * Cleared at the start of each search, so getResults only ever reflects the most recent call.
     */
    private Vector<Hit> results = new Vector<Hit>();
    private SpotSearchParams params;
    private BoundedRangeModel progress;
    /**
     * Filled by queryExpansion and read by every search method. It holds either the stripped query
     * or all of its tautomers.
     */
    private Vector<Molecule> queries;
    /**
     * Shared by queryExpansion and the per-target expansion in substructureSearch. The query
     * tautomers are copied into queries before the generator is run again on targets.
     */
    private TautomerGenerator taugen = new TautomerGenerator (MAX_TAUTOMERS);

    public SubstanceSearch(Connection con) {
        this.con = con;
    }

    /**
     * Takes the text after the last dot of each fingerprint property name and uses it to choose
     * which dimension to set. Unrecognised names are ignored. If numberOfBits is absent,
     * FP_NUMINTS stays 0, and loadCache then stores empty arrays.
     */
    protected static void configCache (Connection con)
        throws SQLException {
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery
                ("select prop_name,prop_value from jchemproperties where "
                        +"prop_name like '%fingerprint%'");
        while (rset.next()) {
            String prop = rset.getString(1);
            int value = rset.getInt(2);
            String name = prop.substring(prop.lastIndexOf(".")+1);
            if (name.equals("numberOfBits")) {
                // Integer division turns a bit count into a count of 32-bit ints. For example, 512
                // bits gives 16 ints, and 1000 bits gives 31, with the remaining 8 bits dropped.
                FP_NUMINTS = value/32; //fp_numInts
            }
            else if (name.equals("numberOfOnes")) {
                FP_DEPTH = value; // fp_Depth
            }
            else if (name.equals("numberOfEdges")) {
                FP_LENGTH = value; // fp_Length
            }
        }
        rset.close();
        stm.close();

        System.err.println("** FP_NUMINTS="+FP_NUMINTS+", FP_DEPTH="
                +FP_DEPTH+", FP_LENGTH="+FP_LENGTH);
    }

    /**
     * Builds "select cd_id, cd_fp1 ... cd_fpN from structure" with N = FP_NUMINTS, so configCache
     * must run first. The cache must already be non-null.
     */
    protected static void loadCache (Connection con) throws SQLException {
        Statement stm = con.createStatement();
        StringBuffer sql = new StringBuffer ("select cd_id");
        for (int i = 1; i <= FP_NUMINTS; ++i) {
            sql.append(", cd_fp"+i);
        }
        sql.append(" from structure");
        long start = System.currentTimeMillis();
        ResultSet rset = stm.executeQuery(sql.toString());
        while (rset.next()) {
            long id = rset.getLong(1);
            int[] fp = new int[FP_NUMINTS];
            for (int i = 0; i < fp.length; ++i) {
                // Column 1 is cd_id, so fingerprint int i is read from column i+2.
                fp[i] = rset.getInt(i+2);
            }
            // A repeated id replaces the earlier array.
            cache.put(id, fp);
        }
        rset.close();
        stm.close();
        System.err.println(cache.size()+" structures cached in "
                +(System.currentTimeMillis()-start)+"ms");
    }

    /**
     * Locked on the class so concurrent searches cannot both create the map. The dimensions are
     * configured only when the cache is empty. A later refresh reloads into the same map,
     * overwriting ids it finds and keeping ids that no longer appear.
     */
    public static synchronized void refreshCache (Connection con)
        throws SQLException {
        if (isCacheEmpty()) {
            cache = Collections.synchronizedMap(new HashMap<Long, int[]>());
            configCache(con);
        }
        
        loadCache (con);
    }

    public static boolean isCacheEmpty () {
        // Returns true both before the first load and after a load that found no rows. In the
        // second case every search calls refreshCache again.
        return cache == null || cache.size() == 0;
    }
    
    /**
     * Runs in a fixed order: make sure the cache is loaded, expand the query, dispatch on the
     * search type, then tidy. Any failure during expansion is rethrown as IllegalArgumentException
     * carrying only the query text. Exact and similarity searches refuse queries that contain
     * query atoms or query bonds.
     */
    public synchronized void search(SpotSearchParams params) 
        throws SQLException {
        if (isCacheEmpty()) {
            refreshCache (con);
        }

        this.params = params;
        progress = params.getProgressModel();
        results.clear();
        
        progress.setValue(0);

        queries = new Vector<Molecule>();
        boolean containsQueryElements = false;
        try {
            containsQueryElements = queryExpansion
                (queries, params.getQuery());
        }
        catch (Exception ex) {
            throw new IllegalArgumentException
                ("Unable to process query structure: "
                        +params.getQuery());
        }

        switch (params.getType()) {
        case Exact:
            if (containsQueryElements)
                throw new IllegalArgumentException
                    ("Exact search with query structure is "
                            +"currently not supported!");
            exactSearch();
            break;
            
        case Substructure:
            substructureSearch(containsQueryElements);
            break;
        case Similarity:
            if (containsQueryElements)
                throw new IllegalArgumentException
                    ("Similar search with query structure is "
                            +"currently not supported!");
            similaritySearch();
            break;
        default:
            throw new IllegalArgumentException
                ("Sorry, search type "+params.getType()
                        +" is currently not supported!");
        }
        
        tidyResults ();
        progress.setValue(100);
    }

    /**
     * Bypasses the cache and tidyResults. For each sid it looks up xids, then joins substance,
     * structure, compound and assay. The first row for an xid creates a Hit from the structure
     * smiles in column 2. Every row adds the compound smiles from column 3 under its refid.
     * Results keep insertion order and are not sorted.
     */
    public synchronized void search (SpotSearchParams params,
                                     String[] sids) throws SQLException {
        this.params = params;
        progress = params.getProgressModel();
        results.clear();
        
        progress.setValue(0);
        int cnt = 0, value = 0;
        PreparedStatement pstm0 = con.prepareStatement
            ("select xid from substance where sid=?");
        PreparedStatement pstm1 = con.prepareStatement
            ("select a.refid,b.cd_smiles,c.cd_smiles from substance a,"
                    +" structure b, compound c, assay d where a.xid=?"
                    +" and a.xid = b.cd_id and a.cid=c.cd_id and"
                    +" a.refid=d.uaid");
        // Deduplicates across sids. When two sids share an xid, they yield one Hit whose substance
        // keeps the first sid, and its refs merge rows from both.
        Map<Long, Hit> hits = new HashMap<Long, Hit>();
        for (String sid : sids) { 
            pstm0.setString(1, sid);
            ResultSet rset = pstm0.executeQuery();
            while (rset.next()) {
                Long xid = rset.getLong(1);
                pstm1.setLong(1, xid);
                ResultSet rs = pstm1.executeQuery();
                while (rs.next()) {
                    int aid = rs.getInt(1);
                    Hit hit = hits.get(xid);
                    if (hit == null) {
                        Substance sub = new Substance
                            (rs.getString(2), "smiles");
                        sub.setUID(xid);
                        sub.setSID(sid);
                        hits.put(xid, hit = new Hit (sub));
                        results.add(hit);
                    }
                    Substance sub = new Substance (rs.getString(3), "smiles");
                    sub.setUID(xid);
                    sub.setSID(sid);
                    hit.refs.put(aid, sub);
                }
                rs.close();
            }
            rset.close();
            
            ++cnt;
            // Progress is reported per sid. With 4 sids, it reads 25, 50, 75 and then 100. An
            // empty array skips the loop and jumps straight to 100.
            double pct = (double)cnt/sids.length;
            progress.setValue((int)(100.*pct));
        }
        pstm0.close();
        pstm1.close();
        hits.clear();
        
        progress.setValue(100);
    }
      
    public SpotSearchParams getParams () { return params; }
    public int getResultCount () { return results.size(); }
    public Enumeration<Hit> getResults () { return results.elements(); }

    /*
     * if there are query atoms then we return true. otherwise we
     * return list of tautomers in queries.
     */
    protected boolean queryExpansion
        (Vector<Molecule> queries, String query) throws Exception {
        MolHandler mh = new MolHandler (query);
        Molecule qmol = mh.getMolecule();
        MolAtom[] atoms = qmol.getAtomArray();

        // Query atoms are collected first and removed afterwards, so the removal does not change
        // the atom array while it is being walked.
        Vector<MolAtom> qAtoms = new Vector<MolAtom>();
        for (MolAtom a : atoms) {
            if (a.isQuery() || a.hasQueryBonds()) {
                qAtoms.add(a);
            }
        }
        // if there are query atoms, treat as is
        if (!qAtoms.isEmpty()) {
            for (MolAtom a : qAtoms) {
                qmol.removeNode(a);
            }
            qmol.aromatize();
            queries.add(qmol);
        }
        else {
            taugen.setMolecule(qmol);
            taugen.run();
            
            System.err.println("SubstanceSearch: query="
                    +query+" has "+taugen.getTautomerCount()+" tautomer(s)");
            for (Enumeration<Molecule> e = taugen.getTautomers();
                    e.hasMoreElements(); ) {
                Molecule m = e.nextElement();
                // Queries are aromatized so they compare against the aromatized forms used in
                // screening and matching.
                m.aromatize();
                queries.add(m);
            }
        }

        return !qAtoms.isEmpty();
    }

    /**
     * Replaces each hit's refs with the rows from substance joined to compound and assay, using
     * the hit's UID as xid. It then removes hits left with no refs and sorts. Progress rises 25
     * points from wherever the search left it.
     */
    protected void tidyResults () throws SQLException {
        int count = 0;
        int start = progress.getValue();
        PreparedStatement pstm = con.prepareStatement
            ("select a.refid,a.sid,b.cd_smiles from substance a, compound b, "
                    +"assay c where a.xid=? and a.cid=b.cd_id and "
                    +"a.refid=c.uaid");
        // Empty hits are collected and removed after the loop, because removing from results while
        // the for-each walks it would throw ConcurrentModificationException.
        Vector<Hit> remove = new Vector<Hit>();
        for (Hit hit : results) {
            Long xid = hit.substance.getUID();
            pstm.setInt(1, xid.intValue());
            ResultSet rset = pstm.executeQuery();
            // Clearing first means any refs gathered earlier are replaced by this query's rows,
            // not merged with them.
            hit.refs.clear();
            while (rset.next()) {
                int aid = rset.getInt(1);
                Substance sub = new Substance (rset.getString(3), "smiles");
                sub.setUID(xid);
                sub.setSID(rset.getString(2));
                hit.refs.put(aid, sub);
            }
            rset.close();

            if (hit.refs.size() == 0) {
                remove.add(hit);
            }

            ++count;
            double pct = (double)count/results.size();
            progress.setValue((int)(start+25.*pct));
        }
        pstm.close();

        // remove all non-existent entries
        for (Hit hit : remove) {
            results.remove(hit);
        }
        
        // sort in decreasing order of number of assay hits
        Collections.sort(results, new Comparator<Hit>() {
                public int compare (Hit h1, Hit h2) {
                    return h2.refs.size()-h1.refs.size();
                }
            });
    }

    /**
     * Screening keeps only structures whose cached fingerprint equals a query fingerprint int for
     * int. Each survivor's cd_structure is then loaded and checked with MolSearch against every
     * query.
     */
    protected void exactSearch() throws SQLException {
        Vector<Long> screen = new Vector<Long>();

        // screen over all tautomer structures.
        synchronized (cache) {
            System.err.println("exactSearch: screening begins for cache of size "
                    +cache.size());
            long start = System.currentTimeMillis();
            // The progress denominator counts every cache entry once per query, because each pair
            // is compared.
            int cnt = 0, size = cache.size()*queries.size();
            int value = progress.getValue();
            MolHandler mh = new MolHandler ();
            for (Molecule qmol : queries) {
                mh.setMolecule(qmol);
                int[] qFp = mh.generateFingerprintInInts
                    (FP_NUMINTS, FP_DEPTH, FP_LENGTH);
                for (Map.Entry<Long, int[]> e : cache.entrySet()) {
                    int[] tFp = e.getValue();
                    
                    // The assert only runs when assertions are enabled. Without it, a longer query
                    // array would throw ArrayIndexOutOfBoundsException.
                    assert qFp.length == tFp.length;
                    boolean matched = true;
                    // The loop stops at the first int that differs.
                    for (int i = 0; i < qFp.length && matched; ++i)
                        if (tFp[i] != qFp[i])
                            matched = false;
                    
                    if (matched)
                        screen.add(e.getKey());
                    
                    ++cnt;
                    double pct = (double)cnt/size;
                    progress.setValue((int)(value+50.*pct));
                }
            }
            long ellapsed = System.currentTimeMillis()-start;
            System.err.println("exactSearch: screening takes "
                    +ellapsed+"ms; "+screen.size()+" survived.");
        }
        
        if (!screen.isEmpty()) {
            PreparedStatement pstm = con.prepareStatement
                ("select cd_structure from structure where cd_id = ?");
            MolSearch ms = new MolSearch();
            ms.setSearchType(4);
            MolHandler mh = new MolHandler ();
            int cnt = 0, value = progress.getValue();
            long start = System.currentTimeMillis();
            for (Molecule qmol : queries) {
                ms.setQuery(qmol);
                for (Long s : screen) {
                    pstm.setLong(1, s.longValue());
                    ResultSet rset = pstm.executeQuery();
                    if (rset.next()) {
                        try {
                            // A structure that fails to parse or match is printed and skipped, and
                            // the loop goes on to the next id.
                            mh.setMolecule(rset.getBytes(1));
                            Molecule m = mh.getMolecule();
                            ms.setTarget(m);
                            int[] hit = ms.findFirst();
                            if (hit != null) {
                                // Dearomatized before it is stored, so the Substance holds the
                                // non-aromatic form.
                                m.dearomatize();
                                results.add
                                    (new Hit (new Substance (s.longValue(), m)));
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    rset.close();

                    ++cnt;
                    double pct = (double)cnt/(queries.size()*screen.size());
                    progress.setValue((int)(value+25.*pct));
                }
            }
            pstm.close();
            long ellapsed = System.currentTimeMillis()-start;
                    
            System.err.println
                ("exactSearch: "+results.size()+" results found in "
                        +ellapsed+"ms");
        }
    }

    /**
     * Screening requires the target fingerprint to contain every bit of a query fingerprint. Each
     * survivor's smiles is then expanded into tautomers, and each tautomer is matched against
     * every query, with matched atoms highlighted. The HashSet ensures each structure id is
     * verified once, even if several queries pass it.
     */
    protected void substructureSearch(boolean containsQueryElements)
        throws SQLException {

        Set<Long> screen = new HashSet<Long>();
        synchronized (cache) {
            System.err.println
                ("substructureSearch: screening begins for cache of size "
                        +cache.size());
            long start = System.currentTimeMillis();
            int cnt = 0, value = progress.getValue();
            MolHandler mh = new MolHandler ();
            for (Molecule qmol : queries) {
                mh.setMolecule(qmol);
                int[] qFp = mh.generateFingerprintInInts
                    (FP_NUMINTS, FP_DEPTH, FP_LENGTH);
                for (Map.Entry<Long, int[]> e : cache.entrySet()) {
                    int[] tFp = e.getValue();
                    
                    boolean contains = true;
                    assert qFp.length == tFp.length;
                    for (int i = 0; i < qFp.length && contains; ++i) {
                        // Per int, (t & q) == q. For example, q=0b0101 passes with t=0b0111 but
                        // fails with t=0b0011, because 0b0011 & 0b0101 = 0b0001.
                        if ((tFp[i] & qFp[i]) != qFp[i])
                            contains = false;
                    }
                    if (contains) {
                        screen.add(e.getKey());
                    }
                    
                    ++cnt;
                    double pct = (double)cnt/(cache.size()*queries.size());
                    progress.setValue((int)(value+50.*pct));
                }
            }
            long ellapsed = System.currentTimeMillis()-start;
            System.err.println("substructureSearch: screening takes "
                    +ellapsed+"ms; "+screen.size()+" survived.");
        } // synchronized(cache)
            
        // With no survivors the method returns before preparing a statement, and progress stays at
        // the screening value.
        if (screen.isEmpty())
            return;
            
        PreparedStatement pstm = con.prepareStatement
            ("select cd_smiles from structure where cd_id = ?");
        MolSearch ms = new MolSearch();
        MolHandler mh = new MolHandler ();
        int cnt = 0, size = queries.size()*cache.size();
        int value = progress.getValue();
        long start = System.currentTimeMillis();
        
        // Built once, lazily, from the raw query text in query mode, so that query atoms take part
        // in matching.
        Molecule query = null;
        for (Long s : screen) {
            pstm.setLong(1, s);
            ResultSet rset = pstm.executeQuery();
            if (rset.next()) {
                try {
                    mh.setMolecule(rset.getString(1));
                }
                catch (MolFormatException ex) {
                    ex.printStackTrace();
                    rset.close();
                    continue;
                }
                Molecule mol = mh.getMolecule();
                mol.setName("xid="+s);
                // expand the tautomers of the target
                taugen.setMolecule(mol);
                taugen.run();
                
                for (Enumeration<Molecule> en = taugen.getTautomers();
                     en.hasMoreElements(); ) {
                    Molecule m = en.nextElement();
                    m.aromatize();
                    ms.setTarget(m);
                    
                    int nhits = 0;
                    for (Molecule qmol : queries) {
                        if (containsQueryElements) {
                            // On the first pass the stripped qmol is matched while query is being
                            // built. Once built, query replaces qmol on every later pass.
                            if (query == null) {
                                try {
                                    // Query mode is switched off again so the next target smiles
                                    // parses as an ordinary molecule.
                                    mh.setQueryMode(true);
                                    mh.setMolecule(params.getQuery());
                                    mh.aromatize();
                                    query = mh.getMolecule();
                                    mh.setQueryMode(false);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                System.err.println
                                    ("substructureSearch: qmol="
                                            +qmol.toFormat("smarts")
                                            +" query="+params.getQuery());
                            }
                            else {
                                qmol = query;
                            }
                        }

                        ms.setQuery(qmol);
                        try {
                            int[] hit = ms.findFirst();
                            if (hit != null) {
                                // Each query that hits the same tautomer adds its own Hit, and
                                // nhits counts them.
                                m.dearomatize();
                                // need to highlight only the hits
                                MDocument doc = m.getDocument();
                                if (doc == null) {
                                    doc = new MDocument (m);
                                }

                                // Atom set 0 is drawn black and set 1 blue, so moving the matched
                                // atoms into set 1 colours them. Bond set 1 is drawn black.
                                doc.setAtomSetRGB(0, Color.black.getRGB());
                                doc.setAtomSetRGB(1, Color.blue.getRGB());
                                doc.setBondSetRGB(1, Color.black.getRGB());
                                for (int j = 0; j < hit.length; ++j) {
                                    // Negative entries in the match array are skipped, and only
                                    // real atom indices are moved into set 1.
                                    if (hit[j] >= 0) {
                                        m.getAtom(hit[j]).setSetSeq(1);
                                    }
                                }
                                
                                // Puts the bonds returned by getNonHitBonds for this query, target
                                // and match into set 1.
                                ArrayList nhb = MolHandler.getNonHitBonds
                                    (qmol, m, hit);
                                for (int j = 0; j < nhb.size(); ++j) {
                                    MolBond bond = (MolBond)nhb.get(j);
                                    bond.setSetSeq(1);
                                }
                                
                                results.add
                                    (new Hit (new Substance (s.longValue(), m)));  
                                ++nhits;
                            }     
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } // queries
                    
                    // only the first tautomer gets added
                    if (nhits > 0) {
                        // Leaves the tautomer loop, so later tautomers of this target are never
                        // matched.
                        break;
                    }
                } // taugen

                ++cnt;
                double pct = (double)cnt/size;
                progress.setValue((int)(value+25.*pct));
            } // if (rset.next())
            rset.close();
        } // Long s : screen
        pstm.close();
        long ellapsed = System.currentTimeMillis()-start;
                    
        System.err.println
            ("substructureSearch: "+results.size()+" results found in "
                    +ellapsed+"ms");
    }

    /**
     * Screens by Tanimoto similarity of cached fingerprints against each query, then loads each
     * passing structure and wraps it in a Hit with its score. No substructure check follows. If
     * several queries pass the same id, put keeps the score of the last one. For example, 0.85
     * followed by 0.82 stores 0.82.
     */
    protected void similaritySearch () throws SQLException {
        Map<Long, Double> screen = new HashMap<Long, Double>();
            
        System.err.println
            ("similaritySearch: screening begins for cache of size "
                    +cache.size());
            
        double cutoff = params.getSimilarityThreshold();
        long start = System.currentTimeMillis();
        synchronized (cache) {
            int cnt = 0, size = cache.size()*queries.size();
            int value = progress.getValue();
            MolHandler mh = new MolHandler ();
            for (Molecule qmol : queries) {
                mh.setMolecule(qmol);
                int[] qFp = mh.generateFingerprintInInts
                    (FP_NUMINTS, FP_DEPTH, FP_LENGTH);
                for (Map.Entry<Long, int[]> e : cache.entrySet()) {
                    int[] tFp = e.getValue();
                    
                    double sim = tanimoto (tFp, qFp);
                    // The comparison is inclusive, so a score equal to the threshold passes.
                    if (sim >= cutoff) {
                        screen.put(e.getKey(), sim);
                    }
                    ++cnt;
                    double pct = (double)cnt/size;
                    progress.setValue((int)(value+50.*pct));
                }
            }
        } // synchronized (cache)

        if (!screen.isEmpty()) {
            PreparedStatement pstm = con.prepareStatement
                ("select cd_structure from structure where cd_id = ?");
            MolHandler mh = new MolHandler ();
            int cnt = 0, value = progress.getValue();
            for (Map.Entry<Long, Double> e : screen.entrySet()) {
                pstm.setLong(1, e.getKey().longValue());
                ResultSet rset = pstm.executeQuery();
                if (rset.next()) {
                    try {
                        // Structures that fail to parse are printed and left out. The progress
                        // count still advances for them.
                        mh.setMolecule (rset.getBytes(1));
                        Molecule m = mh.getMolecule();
                        m.dearomatize();
                        results.add
                            (new Hit (new Substance (e.getKey().longValue(), m),
                                      e.getValue().doubleValue()));
                    }
                    catch (MolFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                rset.close();
                
                ++cnt;
                double pct = (double)cnt/screen.size();
                progress.setValue((int)(value+25.*pct));
            }
            pstm.close();
        }
        long ellapsed = System.currentTimeMillis()-start;
        System.err.println
            ("similaritySearch: "+results.size()+" results found in "
                    +ellapsed+"ms");
    }

    /**
     * Looks both ids up in the shared cache. It returns 0 if the cache is null or either id has no
     * fingerprint.
     */
    public static double tanimoto (long id1, long id2) {
        double sim = 0.;
        if (cache != null) {
            synchronized (cache) {
                int[] fp1 = cache.get(id1);
                int[] fp2 = cache.get(id2);

                // if either one is null then we return 0
                if (fp1 != null && fp2 != null) {
                    sim = tanimoto (fp1, fp2);
                }
            }
        }

        return sim;
    }
    
    /**
     * Splits each int into four bytes and looks each one up in ChemUtil.BITCOUNT by its unsigned
     * value. a sums the lookups for fp1, b those for fp2, and c those of their bytewise AND. The
     * result is c/(a+b-c). For a=3, b=2, c=2 this gives 2/3, about 0.667. If a+b-c is 0, the
     * result is NaN, which never passes a cutoff.
     */
    protected static double tanimoto (int[] fp1, int[] fp2) {
        assert fp1.length == fp2.length;
            
        int a = 0, b = 0, c = 0;
        for (int i = 0; i < fp1.length; ++i) {
            int b1 = fp1[i];
            int b2 = fp2[i];

            // Masking before the shift keeps the chosen byte in the low eight bits even when the
            // top byte's sign bit extends on >>24. &0xff then turns the signed byte into an index
            // from 0 to 255.
            byte b1_0 = (byte)((b1 & 0xff000000) >> 24);
            byte b1_1 = (byte)((b1 & 0x00ff0000) >> 16);
            byte b1_2 = (byte)((b1 & 0x0000ff00) >> 8);
            byte b1_3 = (byte)((b1 & 0x000000ff));
            a += ChemUtil.BITCOUNT[b1_0&0xff]
                +ChemUtil.BITCOUNT[b1_1&0xff]
                +ChemUtil.BITCOUNT[b1_2&0xff]
                +ChemUtil.BITCOUNT[b1_3&0xff];

            byte b2_0 = (byte)((b2 & 0xff000000) >> 24);
            byte b2_1 = (byte)((b2 & 0x00ff0000) >> 16);
            byte b2_2 = (byte)((b2 & 0x0000ff00) >> 8);
            byte b2_3 = (byte)((b2 & 0x000000ff));
            b += ChemUtil.BITCOUNT[b2_0&0xff]
                +ChemUtil.BITCOUNT[b2_1&0xff] 
                +ChemUtil.BITCOUNT[b2_2&0xff]
                +ChemUtil.BITCOUNT[b2_3&0xff];
            
            // The bytes are ANDed before masking, so the lookup index is the overlap of the two
            // fingerprints within that byte.
            c += ChemUtil.BITCOUNT[b1_0&b2_0&0xff] 
                +ChemUtil.BITCOUNT[b1_1&b2_1&0xff] 
                +ChemUtil.BITCOUNT[b1_2&b2_2&0xff] 
                +ChemUtil.BITCOUNT[b1_3&b2_3&0xff];
        }
            
        return (double)c/(a+b-c);
    }
}
