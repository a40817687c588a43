/*
 * Turns structure strings into molecule objects, caching parsed molecules by their source string,
 * and attaches them to compounds and fragments as their ext object; the mass, formula, SMILES and
 * stereocenter helpers then read that attached molecule. The nested data classes load related
 * entities through a DataSourceLocator: assay data pages through an assay's compounds and
 * activities, groups activities by compound and outcome, sorts them and builds a histogram of
 * active values; project data gathers probes, scaffolds and assays and picks a best confirmatory
 * activity per probe. Each data object attaches itself to its entity when constructed, so a
 * non-null ext object is what the instrument methods check to skip work already done.
 */
package tripod.core.util;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.math.Histogram;
import gov.nih.ncgc.util.ChemUtil;
import gov.nih.ncgc.util.MolStandardizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import tripod.core.Activity;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayData;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.EntityData;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.Project;
import tripod.core.ProjectData;
import tripod.core.ProjectRegistry;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.client.DataSourceLocator;

/**
 * A collection of static methods for manipulating entities.
 */
public class EntityUtils {

    private static final Logger logger = Logger.getLogger(EntityUtils
            .class.getName());

    /**
     * Returned by toMol for every null input, so callers get this one empty molecule instead of
     * null.
     */
    private static final Molecule EMPTY_MOLECULE = new Molecule ();

    /**
     * The class name doubles as the cache name; the singleton CacheManager rejects a second cache
     * registered under the same name.
     */
    static final String CACHE_NAME = EntityUtils.class.getName();
    /**
     * Keyed by the raw structure string. By the Ehcache constructor arguments it keeps at most
     * 10000 molecules in memory, does not overflow to disk, is not eternal, and drops entries 3600
     * seconds after creation or 1800 seconds after last access.
     */
    static final Cache molcache = new Cache (CACHE_NAME,
            10000, false, false, 3600, 1800);
    static {
        // Registering with the CacheManager brings the cache to life; get and put on an
        // unregistered cache fail. This runs once, when the class loads.
        CacheManager.getInstance().addCache(molcache);
    }

    /**
     * Keeps E/Z double-bond stereo as parsed.
     */
    public static void instrument (Compound c) {
        instrument (c, false);
    }

    /**
     * instrument the compound c with a Molecule object. if this
     * compound has a substructure query result, that is used; next
     * an MCS query result. otherwise the display structure (that is,
     * MOL or its equivalent) will be used. failing that, the canonical
     * format will be used, otherwise the standardized structure
     */
    public static void instrument (Compound c, boolean ignoreEZ) {
        // Any ext object already present stops the work, so repeated calls cost one check and
        // never replace a structure.
        if (c.getExtObj() != null) return; // already instrumented
        
        // if this is the result of a substructure search, instrument 
        // with query match
        String[] result = c.get("#SubQueryResult", new String[0]);
        if (result != null && result.length > 0) {
            c.setExtObj(toMol(result[0], ignoreEZ));
        }
        else {
            // try MCS result..
            result = c.get("#MCSQueryResult", new String[0]);
            if (result != null && result.length > 0) {
                // MCS results colour the compound's canonical structure rather than parsing a
                // result as the structure, and ignoreEZ plays no part there.
                instrumentMCSResults (c, result);
            }
            else {
                // Fallback order is display, canonical, then standardized; if all three are null
                // the compound gets no ext object and the getters below return their 0 or
                // empty-string defaults.
                String struc = (String)c.get("CompoundDisplay");
                if (struc == null)
                    struc = (String)c.get("CompoundCanonical");
                if (struc == null)
                    struc = (String)c.get("CompoundStandardized");
                if (struc != null) {
                    c.setExtObj(toMol(struc, ignoreEZ));
                }
            }
        }
    }

    /**
     * Fragments always parse with E/Z stereo dropped, preferring the R-group scaffold over the
     * plain structure; with neither, no ext object is set.
     */
    public static void instrument (Fragment f) {
        if (f.getExtObj() != null) return;
        
        String struc = (String)f.get("FragmentRGroupScaffold");
        if (struc != null) {
            f.setExtObj(toMol(struc, true));
        }
        else {
            struc = f.getStructure();
            if (struc != null) {
                f.setExtObj(toMol(struc, true));
            }
        }
    }

    /**
     * Builds one molecule from the compound's canonical structure and marks every MCS result on
     * it. Each result string parses to a molecule whose QUERY property holds the query structure
     * and whose AMAP property lists, after a leading token, pairs of queryAtom:targetAtom with
     * 1-based indices. Atoms matched by a result take that result's colour as set sequence;
     * matched atoms bonded in the target but not in the query get an attachment mark.
     */
    static void instrumentMCSResults (Compound c, String[] result) {
        Molecule target = toMol ((String)c.get("CompoundCanonical"));
        // work on a copy; toMol hands out the cached, shared molecule
        if (target != null) target = target.cloneMolecule();

        // The query bond table is read once, from the first result whose QUERY parses, and reused
        // for every later result.
        int[][] btab = null;
        // The colour advances only for results that parse, since a null molecule skips the
        // increment below.
        int color = 1;
        for (String mcs : result) {
            Molecule mol = toMol (mcs);
            if (mol == null) continue; // toMol has logged the parse failure
            if (btab == null) {
                try {
                    // QUERY is parsed directly, not through toMol, so it is neither cached nor
                    // cleaned; after a parse failure btab stays null and the next result tries
                    // again.
                    MolHandler mh = new MolHandler (mol.getProperty("QUERY"));
                    Molecule query = mh.getMolecule();
                    btab = query.getBtab();
                }
                catch (Exception ex) {
                    logger.warning("Bogus QUERY molecule: "
                            +mol.getProperty("QUERY"));
                }
            }

            String amap = mol.getProperty("AMAP");
            if (amap != null) {
                    // Splits on single whitespace characters and skips the first token; tokens
                    // without exactly one colon, including empty ones from repeated spaces, are
                    // ignored. E.g. tokens 3:7 and 4:8 give target atom index 6 map 3 and index 7
                    // map 4.
                    String[] toks = amap.split("\\s");
                    for (int i = 1; i < toks.length; ++i) {
                        String[] t = toks[i].split(":");
                        if (t.length == 2) {
                            int pos = Integer.parseInt(t[1]);
                            MolAtom atom = target.getAtom(pos-1);
                            // A later result that matches the same atom overwrites its colour.
                            atom.setSetSeq(color);
                            atom.setAtomMap(Integer.parseInt(t[0]));
                        }
                    }

                    // now setting up attachments
                    for (MolBond bond : target.getBondArray()) {
                        MolAtom a1 = bond.getAtom1();
                        MolAtom a2 = bond.getAtom2();
                        
                        int m1 = a1.getAtomMap();
                        int m2 = a2.getAtomMap();
                        
                        // Map 0 marks an atom this result did not match, so bonds touching it are
                        // skipped.
                        if (m1 != 0 && m2 != 0) {
                            if (btab != null && btab[m1-1][m2-1] < 0) { // not bonded in
                                // the query
                                a1.setAttach(1);
                                a2.setAttach(1);
                            }
                        }
                    }

                    // now clear all atom mappings..
                    for (MolAtom a : target.getAtomArray()) {
                        a.setAtomMap(0);
                    }
            }
            else {
                logger.warning
                    ("MCS result doesn't contain AMAP property");
            }
            
            // Colours run 1 to 62 and then wrap: 62 becomes 63, and 63 % 63 gives 0, then 1, 2 and
            // so on.
            ++color;
            color %= 63;
        }
        
        // The clone, carrying the accumulated colours and attach marks, becomes the compound's
        // molecule.
        c.setExtObj(target);
    }

    /**
     * Both toMol forms lock on the class, so all parsing and cache access is serialized across
     * threads.
     */
    public static synchronized Molecule toMol (String s) {
        return toMol (s, false);
    }
    
    /**
     * A null string gives the shared empty molecule. A cache hit returns the cached instance.
     * Otherwise the string is parsed, given 2D coordinates when it has fewer than two dimensions,
     * optionally stripped of E/Z stereo, and coloured 3 on mapped atoms. An unparseable string is
     * logged and gives null, and nothing is cached, so each later call parses it again. The key is
     * the string alone, so a molecule first parsed with one ignoreEZ setting is returned for a
     * later call on that string with the other setting.
     */
    public static synchronized Molecule toMol (String s, boolean ignoreEZ) {
        Molecule m = null;
        if (s == null) {
            m = EMPTY_MOLECULE;
        }
        else {
            Element el = molcache.get(s);
            if (el != null) {
                m = (Molecule)el.getObjectValue();
            }
            else {
                try {
                    MolHandler mh = new MolHandler (s);
                    m = mh.getMolecule();
                    // clean(2, null) computes 2D coordinates for structures read without them.
                    if (m.getDim() < 2) m.clean(2, null);
                    if (ignoreEZ) ChemUtil.resetEZ(m);
                    // Colour 3 goes only to atoms carrying an atom map; every other atom is reset
                    // to 0.
                    setColor (3, m);
                    
                    // Only successfully parsed molecules reach the cache.
                    molcache.put(new Element (s, m));
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Can't parse Molecule "+s, ex);
                }
            }
        }
        
        return m;
    }

    /**
     * The mass, formula and SMILES getters instrument first, then fall back to 0 or "" when no
     * molecule could be attached.
     */
    public static double getExactMass (Compound c) {
        instrument (c);
        Molecule m = (Molecule)c.getExtObj();
        return m != null ? m.getExactMass() : 0.;
    }

    public static double getMass (Compound c) {
        instrument (c);
        Molecule m = (Molecule)c.getExtObj();
        return m != null ? m.getMass() : 0.;
    }

    public static String getFormula (Compound c) {
        instrument (c);
        Molecule m = (Molecule)c.getExtObj();
        return m != null ? m.getFormula() : "";
    }

    public static String getCanonicalSMILES (Compound c) {
        instrument (c);
        Molecule m = (Molecule)c.getExtObj();
        return m != null ? MolStandardizer.canonicalSMILES(m) : "";
    }

    /**
     * returns the number of stereocenters for this compound
     */
    public static int getStereoCenterCount (Compound c) {
        // Counts every atom whose chirality flag is non-zero, whatever its value, whereas
        // getDefinedStereoCenters counts only the flags 128 and 256.
        instrument (c);

        Molecule m = (Molecule)c.getExtObj();
        int stereocenters = 0;
        if (m != null) {
            MolAtom[] atoms = m.getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                int flag = m.getChirality(i);
                if (flag != 0) {
                    ++stereocenters;
                }
            }
        }
        
        return stereocenters;
    }

    /**
     * returns the number of well defined stereocenters for this compound
     */
    public static int getDefinedStereoCenters (Compound c) {
        instrument (c);

        Molecule m = (Molecule)c.getExtObj();
        int stereocenters = 0;
        if (m != null) {
            MolAtom[] atoms = m.getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                int flag = m.getChirality(i);
                // Non-zero flags other than these two are counted by getStereoCenterCount but not
                // here.
                if (flag == 128 || flag == 256)
                    ++stereocenters;
            }
        }
        
        return stereocenters;
    }

    /**
     * set the color for this molecule
     */
    public static void setColor (int color, Molecule mol) {
        // Resetting each atom to set 0 first clears earlier colours; only atoms with a positive
        // atom map then take the given colour.
        for (MolAtom a : mol.getAtomArray()) {
            a.setSetSeq(0);
            if (a.getAtomMap() > 0) {
                a.setSetSeq(color);
            }
        }
    }

    /**
     * A null string hashes the empty molecule from toMol; only an unparseable string reaches the
     * empty array.
     */
    public static String[] getMolHashKeys (String molstr) {
        Molecule mol = toMol (molstr);
        if (mol != null) {
            return MolStandardizer.hashKeyArray(mol);
        }
        return new String[0];
    }

    /**
     * Synonyms come from getSynonyms. For XRef, each stored value is cast to String and passed to
     * getExtIds, and the returned ids are merged in first-seen order without duplicates. E.g.
     * values giving [1,2] and [2,3] yield [1,2,3]. Any other field returns the stored values, or
     * an empty array by default.
     */
    public static Object[] getValues (Entity entity, String field) {
        Object[] ev;
        if (field.equals("Synonyms")) {
            ev = entity.getSynonyms();
        }
        else {
            ev = entity.get(field, new Object[0]);
            // unfortunately we have a special case for XRef
            if (field.equals("XRef")) {
                List xrefs = new ArrayList ();
                for (Object v : ev) {
                    Object[] xs = entity.getExtIds((String)v);
                    for (Object x : xs) {
                        if (xrefs.indexOf(x) < 0) {
                            xrefs.add(x);
                        }
                    }
                }
                ev = xrefs.toArray(new Object[0]);
            }
        }
        return ev;
    }

    /**
     * Orders by ascending score, then by ascending numeric value, with a present value before a
     * missing one; equal scores with both values missing give 0. A null a gives +1, checked first,
     * so that applies even when b is also null; a null b alone gives -1. E.g. equal scores with
     * values 5 and 2 return 1.
     */
    public static int compare (Activity a, Activity b) {
        int dif = 0;
        
        if (a != null && b != null) {
            dif = a.getScore()-b.getScore();
            if (dif == 0) {
                Object xa = a.getValue(), xb = b.getValue();
                if (xa != null && xb != null) {
                    double ya = ((Number)xa).doubleValue();
                    double yb = ((Number)xb).doubleValue();
                    if (ya > yb) dif = 1;
                    else if (ya < yb) dif = -1;
                }
                else if (xa != null) {
                    dif = -1;
                }
                else if (xb != null) {
                    dif = 1;
                }
            }
        }
        else if (a == null) {
            dif = +1;
        }
        else if (b == null) {
            dif = -1;
        }
        
        return dif;
    }

    /**
     * one lonely implementation of EntityData
     */
    protected static class DefaultEntityData<T extends Entity>
        implements EntityData<T> {

        /**
         * Resolves further registries on demand; reg is the registry for the entity's own class,
         * chosen by the subclass constructor.
         */
        protected DataSourceLocator locator;
        protected EntityRegistry reg;
        protected T entity;
        /**
         * Loaded lazily by their getters; they stay null after a failed load, so the next call
         * tries again.
         */
        protected Target[] targets;
        protected Document[] docs;

        /**
         * Resolves the entity's registry, rethrowing a RegistryException as
         * IllegalArgumentException, then attaches this object as the entity's ext object before
         * any subclass loading runs.
         */
        DefaultEntityData (DataSourceLocator locator,
                       Class<? extends EntityRegistry> clz, T entity) {
            try {
                reg = locator.getRegistry(clz);
            }
            catch (RegistryException ex) {
                throw new IllegalArgumentException (ex);
            }
            this.locator = locator;
            this.entity = entity;
            entity.setExtObj(this);
        }

        public T getEntity () { return entity; }
        /**
         * The cast is unchecked; a caller expecting the wrong registry type gets a
         * ClassCastException where the result is assigned.
         */
        public <E extends EntityRegistry> E getRegistry () {
            return (E)reg;
        }

        <K extends EntityRegistry> K getRegistry
            (Class<K> clazz) throws RegistryException {
            // Each call goes back to the locator; nothing is kept here.
            return locator.getRegistry(clazz);
        }

        /**
         * Asks the entity's own registry for ids of linked entities of clz's entity class, then
         * fetches those ids from clz's registry into an array typed like a.
         */
        public <E extends Entity> E[] getEntities
            (E[] a, Class<? extends EntityRegistry> clz)
            throws RegistryException {

            EntityRegistry xreg = getRegistry(clz);
            String[] links = reg.getTargetLinks
                (xreg.getEntityClass(), getEntity().getId());
            return xreg.getEntities(a, links);
        }

        /**
         * Synchronized, so concurrent callers share one load; a failure is logged and null
         * returned.
         */
        public synchronized Target[] getTargets () {
            if (targets == null) {
                try {
                    targets = getEntities(new Target[0], TargetRegistry.class);
                }
                catch (RegistryException ex) {
                    logger.log(Level.SEVERE, "Can't retrieve Targets for Entity "+entity);
                }
            }
            
            return targets;
        }

        /**
         * Same lazy, synchronized pattern as getTargets, returning null after a failed load.
         */
        public synchronized Document[] getDocuments () {
            if (docs == null) {
                try {
                    docs = getEntities (new Document[0],
                                        DocumentRegistry.class);
                }
                catch (RegistryException ex) {
                    logger.log(Level.SEVERE,
                               "Can't retrieve Documents for Entity "+entity);
                }
            }
            
            return docs;
        }
    }


    /**
     * Loads and indexes an assay's results on construction: activities in sorted order, a parallel
     * compound array, per-compound and per-outcome activity lists, the unit and type of the last
     * activity read, and a histogram of active values. The object also serves as the comparator
     * for its own activity sorting.
     */
    static public class DefaultAssayData extends DefaultEntityData<Assay>
        implements AssayData, Comparator<Activity> {
        /**
         * compounds[i] belongs to activities[i], or is null when that activity had no known
         * compound.
         */
        Compound[] compounds = new Compound[0];
        Activity[] activities = new Activity[0];
        /**
         * Both are reset to null and "" when too few distinct usable values are found.
         */
        Histogram hist;
        String histLabel;
        String unit = "";
        String type = "";
        /**
         * Activities per compound id in stream order; only activities whose first XRef names a
         * loaded compound are entered.
         */
        Map<String, List<Activity>> acttab = new HashMap<String, List<Activity>>();
        /**
         * Activities grouped by outcome; the EnumMap iterates in the enum's declaration order, and
         * each list is sorted once loading ends.
         */
        Map<Activity.Outcome, List<Activity>> outact=
            new EnumMap<Activity.Outcome, List<Activity>> (Activity.Outcome.class);
        
        public DefaultAssayData (DataSourceLocator locator, Assay assay)
            throws RegistryException {
            super (locator, AssayRegistry.class, assay);

            // super has already attached this object to the assay; if loading throws,
            // EntityUtils.instrument takes it off again. This calls the member instrument(Assay);
            // that name hides the static overloads, hence EntityUtils.instrument below.
            instrument (assay);
        }

        /**
         * Works in three passes: it pages all of the assay's compounds into a map by id and
         * attaches molecules to them; it streams the activities, linking each to its compound and
         * collecting normalized active values; then it sorts and builds the arrays and the
         * histogram. A RegistryException from any registry call propagates to the constructor's
         * caller.
         */
        void instrument (Assay assay) throws RegistryException {
            CompoundRegistry cmpReg = getRegistry (CompoundRegistry.class);
            ActivityRegistry actReg = getRegistry (ActivityRegistry.class);

            // get all the compounds first..
            EntityStreamPager<Compound> pager = new EntityStreamPager
                (cmpReg.getEntityStream(Assay.class, assay.getId()));
            pager.start();
            Map<String, Compound> compounds = new HashMap<String, Compound>();
            ArrayList<Compound> page = new ArrayList<Compound>();
            // A compound id read twice keeps the last compound read.
            while (pager.nextPage(page)) {
                for (Compound c : page)
                    compounds.put(c.getId(), c);
            }

            // now instrument all of them
            for (Compound c : compounds.values())
                EntityUtils.instrument (c);

            ArrayList<Activity> activities = new ArrayList<Activity>();
            EntityStreamPager<Activity> pager2 = new EntityStreamPager<Activity>
                (actReg.getActivityStream(assay.getId()));
            pager2.start();
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            ArrayList<Double> act = new ArrayList<Double>();
            ArrayList<Activity> page1 = new ArrayList<Activity>();
            while (pager2.nextPage(page1)) {
                for (Activity a : page1) {
                    // Only the first XRef serves as the compound id; any other count is logged,
                    // and zero XRefs leave the activity unlinked.
                    String[] xrefs = a.getXRefs();
                    if (xrefs.length != 1) {
                        logger.warning("Activity "+a.getId()+" has "
                                       +xrefs.length+" XRefs ");
                    }

                    if (xrefs.length > 0) {
                        Compound c = compounds.get(xrefs[0]);
                        if (c == null) {
                            logger.warning
                                ("Activity "+a.getId()+" references an unknown"
                                 +" Compound "+xrefs[0]);
                        }
                        else {
                            a.setExtObj(c); // associate with this activity
                            List<Activity> av = acttab.get(c.getId());
                            if (av == null) {
                                acttab.put(c.getId(), av = new ArrayList<Activity>());
                            }
                            av.add(a);
                        }
                    }

                    // Each activity overwrites unit and type, so the assay reports the values of
                    // the last activity read, while the normalization below uses each activity's
                    // own values.
                    unit = a.getUnit();
                    type = a.getType();

                    // let's start classifying these activities based
                    // on outcomes.
                    Activity.Outcome out = a.getOutcome();
                    List<Activity> acts = outact.get(out);
                    if (acts == null) outact.put(out, acts = new ArrayList<Activity>());
                    acts.add(a);

                    // Only active outcomes with a value, unit and type feed the histogram; every
                    // activity is still kept in the list below.
                    if (unit != null && type != null
                        && a.getValue() != null && out == Activity.Outcome.Active) {
                        // we only care about active outcome..
                        double x = ((Number)a.getValue()).doubleValue();
                        // Concentration types are converted to molar, then to negative log10: e.g.
                        // an IC50 of 10 uM gives 10 × 1e-6 = 1e-5 M, and -log10 gives 5. An
                        // unknown unit is logged and its raw value is treated as molar.
                        if (type.equalsIgnoreCase("IC50")
                            || type.equalsIgnoreCase("AC50")
                            || type.equalsIgnoreCase("ED50")
                            || type.equalsIgnoreCase("EC50")
                            || type.equalsIgnoreCase("AC50")
                            || type.equalsIgnoreCase("Ki")
                            || type.equalsIgnoreCase("Kd")) {
                            // normalize these values..
                            if (unit.equalsIgnoreCase("uM"))
                                x *= 1e-6;
                            else if (unit.equalsIgnoreCase("nM"))
                                x *= 1e-9;
                            else if (unit.equalsIgnoreCase("mM"))
                                x *= 1e-3;
                            else if (unit.equalsIgnoreCase("pM"))
                                x *= 1e-12;
                            else if (!unit.equalsIgnoreCase("M")
                                    && !unit.equalsIgnoreCase("molar"))
                                logger.warning("Unknown activity unit "
                                               +unit+" for type "+type);

                            // The label comes from the first qualifying type and is kept for later
                            // ones.
                            if (histLabel == null)
                                histLabel = "-Log10 ("+type+")";
                            x = -Math.log10(x);
                        }
                        else if (type.equalsIgnoreCase("pIC50")
                                 || type.equalsIgnoreCase("pED50")
                                 || type.equalsIgnoreCase("pAC50")
                                 || type.equalsIgnoreCase("pEC50")
                                 || type.equalsIgnoreCase("pKi")
                                 || type.equalsIgnoreCase("LogIC50")
                                 || type.equalsIgnoreCase("Log IC50")
                                 || type.equalsIgnoreCase("-LogIC50")
                                 || type.equalsIgnoreCase("-Log IC50")
                                 || type.equalsIgnoreCase("pKd")) {
                            if (histLabel == null)
                                histLabel = type;
                        }

                        // -log10 of 0 gives +Infinity and of a negative value gives NaN; such
                        // results are left out of min, max and the histogram.
                        if (!Double.isNaN(x) && !Double.isInfinite(x)) {
                            if (x < min)
                                min = x;
                            if (x > max)
                                max = x;
                            
                            act.add(x);
                        }
                    }

                    activities.add(a);
                }
            }

            // With no recognised type, the label falls back to the last unit and type, e.g. "uM
            // [Potency]"; it is cleared again below if no histogram is built.
            if (histLabel == null) {
                histLabel = unit+" ["+type+"]";
            }

            // Activities with a value come before those without, and each group is ordered by
            // compare below.
            sort (activities);
            for (Map.Entry<Activity.Outcome, List<Activity>> me : outact.entrySet())
                sort (me.getValue());
            
            // The compound array follows the sorted activity order, so getActivity(i) and
            // getCompound(i) always belong together.
            this.activities = activities.toArray(new Activity[0]);
            this.compounds = new Compound[this.activities.length];
            for (int i = 0; i < this.compounds.length; ++i)
                this.compounds[i] = (Compound)this.activities[i].getExtObj();

            // A histogram needs at least two values with min below max, spread over ten bins from
            // min to max. E.g. values 5, 6, 6 give bins over 5..6, while 5, 5 give no histogram
            // and an empty label.
            if (act.size() > 1 && min < max) {
                hist = new Histogram (10, min, max);
                for (Double x : act)
                    hist.increment(x.doubleValue());
            }
            else {
                hist = null;
                histLabel = "";
            }

            logger.info(activities.size()+" activities; min="+min
                        +" max="+max+"; label="+histLabel+"; hist="+act.size());
        }

        /**
         * Splitting on whether a value is present puts value-less activities last whatever their
         * score; each half is then sorted by compare.
         */
        void sort (List<Activity> acts) {
            List<Activity> part1 = new ArrayList<Activity>();
            List<Activity> part2 = new ArrayList<Activity>();
            for (Activity a : acts) {
                Object v = a.getValue();
                if (v != null)
                    part1.add(a);
                else
                    part2.add(a);
            }
            
            Collections.sort(part1, this);
            Collections.sort(part2, this);
            acts.clear();
            acts.addAll(part1);
            acts.addAll(part2);
        }

        /**
         * Higher score first, then lower value first; with equal scores and a missing value on
         * either side the result is 0. E.g. scores 2 and 1 give -1, so a sorts first; equal scores
         * with values 3 and 7 give a difference of -4, hence -1.
         */
        public int compare (Activity a, Activity b) {
            int d = b.getScore()-a.getScore();
            if (d == 0) {
                // check the value
                Number x = (Number)a.getValue();
                Number y = (Number)b.getValue();
                if (x != null && y != null) {
                    double dif = x.doubleValue() - y.doubleValue();
                    if (dif < 0.) {
                        d = -1;
                    }
                    else if (dif > 0.) {
                        d = 1;
                    }
                }
            }

            return d;
        }

        public Assay getAssay () { return getEntity(); }
        public Compound[] getCompounds () { return compounds; }
        public Activity[] getActivities () { return activities; }
        /**
         * An outcome with no activities gives null, not an empty array; otherwise the result is a
         * new array in sorted order.
         */
        public Activity[] getActivities (Activity.Outcome out) {
            List<Activity> acts = outact.get(out);
            return acts != null ? acts.toArray(new Activity[0]) : null;
        }

        /**
         * Valid positions are 0 to size()-1, shared by the activity and compound arrays.
         */
        public int size () { return activities.length; }
        public Activity getActivity (int pos) { return activities[pos]; }
        public Compound getCompound (int pos) { return compounds[pos]; }
        public Histogram getHistogram () { return hist; }
        public String getHistogramLabel () { return histLabel; }
        public String getActivityUnit () { return unit; }
        public String getActivityType () { return type; }

        /**
         * Concatenates the activities of each id in argument order; unknown ids are skipped and a
         * repeated id repeats its activities.
         */
        public Activity[] getActivities (String... cids) {
            List<Activity> acts = new ArrayList<Activity>();
            for (String id : cids) {
                List<Activity> av = acttab.get(id);
                if (av != null) {
                    acts.addAll(av);
                }
            }
            return acts.toArray(new Activity[0]);
        }
        
        /**
         * Unlike the assay-wide histogram, every active value here is read as micromolar whatever
         * its type or unit: e.g. 0.1 becomes -log10(1e-7) = 7. Returns null with fewer than two
         * values or when they are all equal.
         */
        public Histogram getHistogram (String... cids) {
            List<Double> acts = new ArrayList<Double>();
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (String c : cids) {
                List<Activity> av = acttab.get(c);
                if (av != null) {
                    for (Activity a : av) {
                        Object v = a.getValue();
                        if (v != null && a.getOutcome() == Activity.Outcome.Active) {
                            double x = ((Number)v).doubleValue();
                            x = -Math.log10(x*1e-6); // convert to M
                            if (x < min) min = x;
                            if (x > max) max = x;
                            acts.add(x);
                        }
                    }
                }
            }

            Histogram hist = null;
            if (acts.size() > 1 && min < max) {
                hist = new Histogram (10, min, max);
                for (Double x : acts)
                    hist.increment(x.doubleValue());
            }

            return hist;
        }
    }
    
    /**
     * Loads a project on construction: it reads the probes, scaffolds and assays, links each
     * scaffold to the probes it contains, splits the assays into one summary assay and named
     * categories, and records a best confirmatory activity for each probe found under a scaffold.
     */
    static public class DefaultProjectData extends DefaultEntityData<Project>
        implements ProjectData {
        Compound[] probes; // all probes of this project
        Fragment[] scaffolds;      // all scaffolds for this project parsed
                                   // from Fragments
        Assay[] assays;
        /**
         * The assay whose ExtId equals the project's; it is taken out of assays once loading ends.
         */
        Assay summary;
        /**
         * Keyed in a TreeMap, so getAssayCategories returns the categories in sorted order.
         */
        Map<String, List<Assay>> asscat = new TreeMap<String, List<Assay>>();
        /**
         * As a TreeMap key, Fragment needs a natural ordering, and fragments that compare equal
         * share one probe list.
         */
        Map<Fragment, List<Compound>> scaffoldProbes
            = new TreeMap<Fragment, List<Compound>>();
        // keep track of best activities for each probe
        Map<Compound, Activity> bestActivities
            = new HashMap<Compound, Activity>();

        public DefaultProjectData (DataSourceLocator locator, Project proj)
            throws RegistryException {
            super (locator, ProjectRegistry.class, proj);

            instrument (proj);
        }

        <T extends Entity> T[] getEntities
            (EntityRegistry reg, T[] a, String id) throws RegistryException {
            // Reads every page of the project-linked entity stream into one array typed like a.
            EntityStreamPager<T> pager = new EntityStreamPager<T>
                (reg.getEntityStream(Project.class, id));
            pager.start();
            List<T> ents = new ArrayList<T>();
            List<T> page = new ArrayList<T>();
            while (pager.nextPage(page))
                ents.addAll(page);
            
            return ents.toArray(a);
        }

        /**
         * Order matters: probes load before scaffolds so each scaffold can be matched against
         * them, and scaffoldProbes must be filled before the assay loop reads it for confirmation
         * activities.
         */
        void instrument (Project proj) throws RegistryException {
            CompoundRegistry cmpreg = getRegistry (CompoundRegistry.class);
            probes = getEntities(cmpreg, new Compound[0], proj.getId());
            
            // sort by name
            Arrays.sort(probes, new Comparator<Compound>() {
                    // Names compare case-sensitively with String.compareTo.
                    public int compare (Compound c1, Compound c2) {
                        return c1.getName().compareTo(c2.getName());
                    }
                });
            
            for (Compound c : probes)
                EntityUtils.instrument (c);

            scaffolds = getEntities
                (getRegistry(FragmentRegistry.class), new Fragment[0],
                 proj.getId());
            for (Fragment f : scaffolds) {
                EntityUtils.instrument (f);
                List<Compound> pb = scaffoldProbes.get(f);
                if (pb == null)
                    scaffoldProbes.put(f, pb = new ArrayList<Compound>());
                for (Compound c : probes) {
                    // A probe belongs to a scaffold when the fragment's FragmentCompound values
                    // contain its id, so one probe can sit under several scaffolds.
                    if (f.contains("FragmentCompound", c.getId())) {
                        pb.add(c);
                    }
                }
                logger.info("Scaffold "+f.getId()+" has "+pb.size()
                            +" probe(s)!");
            }
            
            assays = getEntities
                (getRegistry(AssayRegistry.class), new Assay[0], proj.getId());

            // sort by ExtId
            Arrays.sort(assays, new Comparator<Assay>() {
                    public int compare (Assay a1, Assay a2) {
                        // Each ExtId must parse as an integer, or the sort throws
                        // NumberFormatException; the order is numeric, e.g. 9 before 10.
                        int aid1 = Integer.parseInt(a1.getExtId());
                        int aid2 = Integer.parseInt(a2.getExtId());
                        return aid1-aid2;
                    }
                });
            
            summary = null;
            // next go through each assay and figure out what type of assays
            // are in this project
            for (Assay ass : assays) {
                // Every assay gets its own DefaultAssayData, which attaches itself to the assay,
                // including the summary and uncategorized assays, though only confirmation assays
                // read it here.
                AssayData ad = new DefaultAssayData (locator, ass);
                
                // a summary assay is one with the same ExtId as the project
                if (ass.getExtId().equals(proj.getExtId())) {
                    summary = ass;
                }
                else {
                    // Assays without an AssayCategory stay in assays but appear in no category.
                    String cat = (String)ass.get("AssayCategory");
                    if (cat != null) {
                        List<Assay> asses = asscat.get(cat);
                        if (asses == null) {
                            asscat.put(cat, asses = new ArrayList<Assay>());
                        }
                        asses.add(ass);
                        
                        // now look for confirmatory assays (if any)
                        // and record the best activity per probe
                        if ("confirmation".equalsIgnoreCase(cat)) {
                            // Only probes listed under some scaffold are scored.
                            for (List<Compound> pb : scaffoldProbes.values()) {
                                if (pb == null) continue;
                                for (Compound c : pb) {
                                    Activity[] acts =
                                        ad.getActivities(c.getId());

                                    // compute summary activity
                                    Activity a = bestActivities.get(c);
                                    for (Activity act : acts) {
                                        Object val = act.getValue();
                                        // The new activity becomes the best when there is no best
                                        // yet, when the current best has no value, or when the new
                                        // value is lower than that of an Active or Probe best; the
                                        // new activity's outcome is not checked. E.g. an Active
                                        // best of 5.0 gives way to 2.0, while an Inactive best
                                        // that has a value is kept.
                                        if (a == null || a.getValue() == null
                                            || (val != null
                                                && (a.getOutcome() == Activity.Outcome.Active
                                                    || a.getOutcome() == Activity.Outcome.Probe)
                                                && ((Number)val).doubleValue()
                                                < ((Number)a.getValue()).doubleValue())) {
                                            bestActivities.put(c, act);
                                            a = act;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // sort all scaffold probes by best activity
            for (List<Compound> list : scaffoldProbes.values()) {
                // Probes whose best activity has a value come first, in ascending value, so
                // getProbe returns the lowest-valued one.
                Collections.sort(list, new Comparator<Compound>() {
                        public int compare (Compound a, Compound b) {
                            Activity act1 = bestActivities.get(a);
                            Activity act2 = bestActivities.get(b);

                            if (act1 != null && act1.getValue() != null
                                && act2 != null && act2.getValue() != null) {
                                double d = ((Number)act1.getValue()).doubleValue()
                                    -((Number)act2.getValue()).doubleValue();
                                if (d < 0.) {
                                    return -1;
                                }
                                else if (d > 0.) {
                                    return 1;
                                }
                                return 0;
                            }
                            else if (act1 != null && act1.getValue() != null) {
                                if (act2 != null && act2.getValue() != null) {
                                    return 0;
                                }
                                return -1;
                            }
                            
                            return +1;
                        }
                    });
            }
            
            // Removes the summary by identity; if several assays matched the project's ExtId, only
            // the last one was recorded as summary.
            if (summary != null) {
                // remove summary!
                Assay[] asses = new Assay[assays.length-1];
                for (int i = 0, j = 0; i < assays.length; ++i) {
                    if (assays[i] != summary)
                        asses[j++] = assays[i];
                }
                assays = asses;
            }

            ActivityRegistry actreg = getRegistry(ActivityRegistry.class);
        }

        /**
         * The first probe of the scaffold's sorted list, or null when the scaffold is unknown or
         * has no probes.
         */
        public Compound getProbe (Fragment scaffold) {
            List<Compound> l = scaffoldProbes.get(scaffold);
            return l != null && !l.isEmpty() ? l.get(0) : null;
        }

        /**
         * Null when there is no probe or the probe had no confirmation activity.
         */
        public Activity getActivity (Fragment scaffold) {
            Compound probe = getProbe (scaffold);
            if (probe != null)
                return bestActivities.get(probe);
            return null;
        }

        public Compound[] getProbes () { return probes; }
        public Fragment[] getScaffolds () { return scaffolds; }
        /**
         * An unknown category gives an empty array, unlike getActivities(Outcome) in the assay
         * data, which gives null.
         */
        public Assay[] getAssays (String category) {
            List<Assay> ass = asscat.get(category);
            return ass != null ? ass.toArray(new Assay[0]) : new Assay[0];
        }
        
        public Assay[] getAssays () { return assays; }
        public String[] getAssayCategories () {
            return asscat.keySet().toArray(new String[0]);
        }
    };

    /**
     * Attaches assay or project data to an entity that has no ext object yet; other entity kinds
     * are left as they are. The data constructors attach themselves, so the new object is not kept
     * here. A registry that cannot be resolved comes out of the base constructor as an
     * IllegalArgumentException and is not caught here.
     */
    public static void instrument (DataSourceLocator locator, Entity e) {
        if (e.getExtObj() == null) {
            try {
                if (e instanceof Assay) {
                    new DefaultAssayData (locator, (Assay)e);
                }
                else if (e instanceof Project) {
                    new DefaultProjectData (locator, (Project)e);
                }
            }
            catch (RegistryException ex) {
                e.setExtObj(null); // drop the half-loaded data so a later call retries
                logger.log(Level.SEVERE,
                           "Can't instrument Entity "+e, ex);
            }
        }
    }
}
