/*
 * Every way in ends at registerDisease: register takes one Disease, and the two bulk readers load
 * a whole UTF-8 stream into memory, cut it into pages or records, parse each piece with static
 * helpers that keep no registry state, and register the results one at a time. registerDisease
 * looks a disease up in the OMIM id index, then in the primary name index, and either merges into
 * that record or stores a new one, then queues it for indexing. It is synchronized, so on one
 * registry lookup and store happen as one step. In a batch, a failure stops the loop and ends in a
 * RegistryException, but diseases registered before it stay stored.
 */
package tripod.core.bdb;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tripod.core.DefaultDisease;
import tripod.core.Disease;
import tripod.core.DiseaseRegistrationConfig;
import tripod.core.DiseaseRegistry;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

/**
 * Registry of diseases. A disease is one record per OMIM id, else per primary name: registering
 * it again merges what is new into the stored record. Diseases are read from Wikipedia pages
 * (the "Infobox disease" of each page's wikitext, plain or in a page export) and from OMIM text
 * records (*RECORD* / *FIELD* NO, TI, TX).
 */
public class BDbDiseaseRegistry extends BDbEntityRegistry 
    implements DiseaseRegistry {
    static private final Logger logger = 
        Logger.getLogger(BDbDiseaseRegistry.class.getName());

    static private final int VERSION = 1;
    static private final String RegistryName = "DiseaseRegistry";
    static final String WIKIPEDIA_URL = "http://en.wikipedia.org/wiki/";
    static final String OMIM_URL = "http://omim.org/entry/";

    /**
     * Fields whose values become search terms in getIndexingText, added to those the base class
     * gives.
     */
    static final String[] INDEX_FIELDS = {
        Disease.OmimId, Disease.ICD10, Disease.Mesh, Disease.DiseasesDB
    };

    /**
     * Matches a page title in a page export; the title captured is unescaped before it is used.
     */
    static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>");
    /**
     * Group 1 is a link's shown text, so replacing a match with it drops the target: [[Gene|CFTR
     * gene]] becomes CFTR gene, and [[Asthma]] becomes Asthma.
     */
    static final Pattern WIKILINK = Pattern.compile("\\[\\[(?:[^\\]|]*\\|)?([^\\]]*)\\]\\]");

    protected BDbDiseaseRegistry () {
    }

    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () { 
        return DefaultDisease.class; 
    }

    /**
     * The two indexes that find reads, in this order, to decide whether a disease is new or merges
     * into a stored record.
     */
    protected void initCustomIndexes () throws Exception {
        initIndex (Disease.OmimId, EntityStringKeyCreator.class);
        initIndex (Disease.PrimaryName, EntityStringKeyCreator.class);
    }

    protected Collection<String> getIndexingText (Entity entity) {
        // A set, so a value found in several fields, or already given by the base class, becomes
        // one term; an empty array is passed as the default value for each field.
        Set<String> terms = new HashSet<String>();
        terms.addAll(super.getIndexingText(entity));
        for (String field : INDEX_FIELDS) {
            for (String v : entity.get(field, new String[0])) {
                terms.add(v);
            }
        }
        return terms;
    }

    public Entity register (RegistrationConfig config, Object input)
        throws RegistryException {
        // This check sits outside the try, so wrong input reaches the caller as
        // IllegalArgumentException, not wrapped in a RegistryException.
        if (!(input instanceof Disease))
            throw new IllegalArgumentException ("Not an instance of Disease");
        try {
            // registerDisease casts to DefaultDisease, so any other Disease fails with a
            // ClassCastException, which is logged and wrapped like any other failure.
            return registerDisease (config, (Disease)input);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Disease registration", ex);
            throw new RegistryException ("Disease registration", ex);
        }
    }

    /**
     * Stores a new disease, or merges it into the one with its OMIM id or primary name.
     */
    protected synchronized Disease registerDisease 
        (RegistrationConfig config, Disease disease) throws Exception {
        // The OMIM id wins: a disease whose id is already stored merges into that record even when
        // another record has its name; the name is tried only when the id is null or not found.
        DefaultDisease stored = find (Disease.OmimId, 
                                      ((DefaultDisease)disease).getOmimId());
        if (stored == null) {
            stored = find (Disease.PrimaryName, 
                           ((DefaultDisease)disease).getPrimaryName());
        }
        if (stored == null) {
            // A new record gets the next free id, whatever id the input carried.
            stored = new DefaultDisease (disease);
            stored.setId(getNextId ());
        }
        else {
            // The stored id is saved around merge and put back, so the record keeps its own id
            // whatever merge copies from the input.
            String id = stored.getId();
            stored.merge(disease);
            stored.setId(id);
        }
        // A null config, which register passes on unchanged, adds no xrefs; the bulk readers
        // always pass one.
        if (config != null) {
            stored.addXRef(config.getXRefs());
        }
        // The record is stored and then queued for indexing; the caller gets the merged record,
        // not the input it passed.
        xput (stored);
        enqueueIndexing (stored);
        return stored;
    }

    /**
     * One exact key lookup in the named index, with the value bound as a tuple string; a null
     * value finds nothing and doesn't touch the database.
     */
    DefaultDisease find (String field, String value) throws Exception {
        if (value == null) {
            return null;
        }
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        StringBinding.stringToEntry(value, key);
        if (OperationStatus.SUCCESS == xget (getIndex (field), key, data)) {
            return entryToEntity (data, DefaultDisease.class);
        }
        return null;
    }

    public Disease[] registerWikipediaDiseases (String[] xrefs, InputStream is)
        throws RegistryException {
        RegistrationConfig config = new DiseaseRegistrationConfig (xrefs);
        List<Disease> diseases = new ArrayList<Disease>();
        try {
            String text = read (is);
            // A plain wikitext with no <page> tag is one piece; pieces without an infobox parse to
            // null and are skipped.
            String[] pages = text.split("<page>");
            for (String page : pages) {
                Matcher m = TITLE.matcher(page);
                // Without a <title> tag the title is null, and only the infobox's name field can
                // then name the disease.
                DefaultDisease d = parseInfobox 
                    (page, m.find() ? unescape (m.group(1)) : null);
                if (d != null) {
                    diseases.add(registerDisease (config, d));
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Wikipedia disease registration", ex);
            throw new RegistryException ("Wikipedia disease registration", ex);
        }
        return diseases.toArray(new Disease[0]);
    }

    static DefaultDisease parseInfobox (String page, String title) {
        // Searched in a lowercased copy, so "{{Infobox disease" and "{{infobox disease" both
        // count; a page without it gives null.
        int start = page.toLowerCase().indexOf("{{infobox disease");
        if (start < 0) {
            return null;
        }
        // the infobox's fields, split at the '|' that lie outside nested templates and links
        List<String> fields = new ArrayList<String>();
        // depth counts open {{ and [[ pairs; from starts after the opening braces, so the first
        // field is the template name itself, which has no '=' and is dropped below.
        int depth = 0, from = start + 2;
        // The scan stops one character before the end, so an infobox that is never closed adds no
        // field after its last '|'.
        for (int i = start; i < page.length() - 1; ++i) {
            String two = page.substring(i, i+2);
            // Opening and closing pairs are treated alike, whatever kind they are, and the pair's
            // second character is skipped so that it can't begin another pair.
            if (two.equals("{{") || two.equals("[[")) {
                ++depth;
                ++i;
            }
            else if (two.equals("}}") || two.equals("]]")) {
                // Back at depth 0 the infobox is closed: the last field ends here and the scan
                // stops.
                if (--depth == 0) {
                    fields.add(page.substring(from, i));
                    break;
                }
                ++i;
            }
            else if (depth == 1 && page.charAt(i) == '|') {
                fields.add(page.substring(from, i));
                from = i + 1;
            }
        }

        DefaultDisease d = new DefaultDisease ();
        String name = title;
        for (String field : fields) {
            int eq = field.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Keys are trimmed and lowercased, so " OMIM " matches omim; an empty value is
            // skipped, so a blank name field leaves the page title as the name.
            String key = field.substring(0, eq).trim().toLowerCase();
            String value = unescape (field.substring(eq+1).trim());
            if (value.length() == 0) {
                continue;
            }
            if (key.equals("name")) {
                name = plain (value);
            }
            else if (key.equals("icd10")) {
                d.setIcd10(icd10 (value));
            }
            else if (key.equals("omim")) {
                d.setOmimId(plain (value));
            }
            else if (key.equals("meshid")) {
                d.setMesh(plain (value));
            }
            else if (key.equals("diseasesdb")) {
                d.setDiseasesDb(plain (value));
            }
            else if (key.equals("synonyms")) {
                // Split at commas after links and templates are stripped; setSynonyms is called
                // once for each non-blank piece.
                for (String s : plain (value).split(",")) {
                    if (s.trim().length() > 0) {
                        d.setSynonyms(s.trim());
                    }
                }
            }
        }
        // With no title and no name field the disease would have neither a name nor a link, so the
        // page gives null.
        if (name == null) {
            return null;
        }
        d.setPrimaryName(name);
        d.setSource("Wikipedia");
        // The title is preferred over the name, with spaces turned into underscores: "Cystic
        // fibrosis" gives .../wiki/Cystic_fibrosis.
        d.setExternalLink(WIKIPEDIA_URL
                          +(title != null ? title : name).replace(' ', '_'));
        return d;
    }

    /**
     * An ICD-10 code from a template {{ICD10|G|10|9|...}} (G10.9), or the plain text.
     */
    static String icd10 (String value) {
        if (value.startsWith("{{")) {
            // The limit of -1 keeps empty parts: {{ICD10|E|84||e|80}} gives ICD10, E, 84, "", e,
            // 80, so the result is E84, without a dot; a template with fewer than three parts
            // falls through to plain.
            String[] p = value.substring(2, value.indexOf("}}")).split("\\|", -1);
            if (p.length > 2) {
                return p[1] + p[2] + (p.length > 3 && p[3].length() > 0 ? "."+p[3] : "");
            }
        }
        return plain (value);
    }

    /**
     * Text without links' targets and templates.
     */
    static String plain (String value) {
        // Links come first, so a template in a link's text is still removed by the next step;
        // templates with no nested braces are dropped and HTML tags become spaces:
        // "[[Gene|CFTR]]<br/>{{cn}}" gives "CFTR".
        value = WIKILINK.matcher(value).replaceAll("$1");
        return value.replaceAll("\\{\\{[^}]*\\}\\}", "")
            .replaceAll("<[^>]*>", " ").trim();
    }

    static String unescape (String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&");
    }

    public Disease[] registerOmimDiseases (String[] xrefs, InputStream is)
        throws RegistryException {
        RegistrationConfig config = new DiseaseRegistrationConfig (xrefs);
        List<Disease> diseases = new ArrayList<Disease>();
        try {
            // The text before the first *RECORD* marker, and any record without both NO and TI,
            // parse to null and are skipped.
            for (String record : read (is).split("\\*RECORD\\*")) {
                DefaultDisease d = parseOmim (record);
                if (d != null) {
                    diseases.add(registerDisease (config, d));
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "OMIM disease registration", ex);
            throw new RegistryException ("OMIM disease registration", ex);
        }
        return diseases.toArray(new Disease[0]);
    }

    /**
     * A record's number (NO), titles (TI: "#143100 NAME; ABBREV" then ";;"-separated
     * alternative titles) and the first paragraph of its text (TX).
     */
    static DefaultDisease parseOmim (String record) {
        String no = null, ti = null, tx = null;
        // Each piece after a *FIELD* marker begins with its two-letter tag, which is cut off
        // below.
        for (String f : record.split("\\*FIELD\\*")) {
            f = f.trim();
            if (f.startsWith("NO")) {
                no = f.substring(2).trim();
            }
            else if (f.startsWith("TI")) {
                ti = f.substring(2).trim();
            }
            else if (f.startsWith("TX")) {
                // Only the text up to the first blank line is kept, with each run of whitespace
                // folded into one space.
                tx = f.substring(2).trim().split("\\n\\s*\\n")[0]
                    .replaceAll("\\s+", " ");
            }
        }
        if (no == null || ti == null) {
            return null;
        }
        DefaultDisease d = new DefaultDisease ();
        d.setOmimId(no);
        // The leading mark and number go first, then the text is split at ';', where a ';;' leaves
        // an empty piece that is skipped: "#143100 HUNTINGTON DISEASE; HD;;\nHUNTINGTON CHOREA"
        // gives the name HUNTINGTON DISEASE and the synonyms HD and HUNTINGTON CHOREA.
        String[] titles = ti.replaceFirst("^[*#%+^]?\\d+\\s*", "")
            .replace("\n", " ").split(";");
        d.setPrimaryName(titles[0].trim());
        for (int i = 1; i < titles.length; ++i) {
            if (titles[i].trim().length() > 0) {
                d.setSynonyms(titles[i].trim());
            }
        }
        if (tx != null) {
            d.setDescription(tx);
        }
        d.setSource("OMIM");
        // The link uses NO as read, e.g. 143100 gives .../entry/143100.
        d.setExternalLink(OMIM_URL+no);
        return d;
    }

    /**
     * Each line is ended with '\n', so input with "\r\n" line ends reaches the splitting regexes
     * with '\n' alone; closing the stream is left to the caller.
     */
    static String read (InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder ();
        BufferedReader br = new BufferedReader 
            (new InputStreamReader (is, "UTF-8"));
        for (String line; (line = br.readLine()) != null; ) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
