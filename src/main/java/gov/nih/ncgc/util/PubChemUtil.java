package gov.nih.ncgc.util;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.sources.PubChemAssaySource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Access to PubChem through its REST interface (PUG REST). The static methods read bioassay
 * descriptions (PubChem's XML form of PC-AssayContainer / PC-AssayDescription), list sources and
 * their assays, and download assay data as CSV. An instance fetches compound structures and hands
 * each one to its observers as a Molecule named by its CID.
 */
public class PubChemUtil extends Observable {
    private static final Logger logger = 
        Logger.getLogger(PubChemUtil.class.getName());

    public static final String PUG_REST = 
        "http://pubchem.ncbi.nlm.nih.gov/rest/pug";
    // CIDs per structure request
    static final int CHUNK = 200;

    // fixed columns of the data CSV written by downloadBioassayData
    static final String[] CSV_COLUMNS = {
        "PUBCHEM_SID",
        "PUBCHEM_EXT_DATASOURCE_REGID",
        "PUBCHEM_CID",
        "PUBCHEM_ACTIVITY_OUTCOME",
        "PUBCHEM_ACTIVITY_SCORE",
        "PUBCHEM_ACTIVITY_URL",
        "PUBCHEM_ASSAYDATA_COMMENT",
        "PUBCHEM_ASSAYDATA_REVOKE"
    };

    private boolean verbose;

    public PubChemUtil () {
        this (false);
    }

    /**
     * With verbose set, progress is logged for every request.
     */
    public PubChemUtil (boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Fetches the structures of all compounds tested in assay aid.
     */
    public void getAssayCompounds (int aid) throws IOException {
        getCompounds (getIds (PUG_REST+"/assay/aid/"+aid+"/cids/TXT"));
    }

    /**
     * Fetches the structures of all compounds of the substances deposited by source.
     */
    public void getSourceCompounds (String source) throws IOException {
        getCompounds (getIds (PUG_REST+"/substance/sourceall/"
                              +encode (source)+"/cids/TXT"));
    }

    /**
     * Fetches the structures (SDF) of cids, CHUNK at a time, and notifies the observers with each
     * record. A record's name is its CID.
     */
    public void getCompounds (Object[] cids) throws IOException {
        for (int i = 0; i < cids.length; i += CHUNK) {
            StringBuilder ids = new StringBuilder ();
            for (int j = i; j < Math.min(cids.length, i+CHUNK); ++j) {
                if (ids.length() > 0) ids.append(',');
                ids.append(cids[j]);
            }
            if (verbose) {
                logger.info("fetching compounds "+(i+1)+".."
                            +Math.min(cids.length, i+CHUNK)
                            +" of "+cids.length);
            }

            MolImporter mi = new MolImporter 
                (open (PUG_REST+"/compound/cid/"+ids+"/SDF"));
            try {
            for (Molecule mol; (mol = mi.read()) != null; ) {
                String cid = mol.getProperty("PUBCHEM_COMPOUND_CID");
                if (cid != null) {
                    mol.setName(cid.trim());
                }
                setChanged ();
                notifyObservers (mol);
            }
            }
            finally {
                mi.close();
            }
        }
    }

    public static Assay getBioassayDescription (int aid) throws Exception {
        InputStream is = open (PUG_REST+"/assay/aid/"+aid+"/description/XML");
        try {
            return parseBioassayXML (is);
        }
        finally {
            is.close();
        }
    }

    /**
     * The AIDs of the assays deposited by source.
     */
    public static int[] getBioassays (String source) throws IOException {
        Object[] ids = getIds (PUG_REST+"/assay/sourceall/"
                               +encode (source)+"/aids/TXT");
        int[] aids = new int[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            aids[i] = Integer.parseInt((String)ids[i]);
        }
        return aids;
    }

    /**
     * The names of all sources that deposited assays.
     */
    public static Collection<String> getBioassaySources () throws Exception {
        Vector<String> sources = new Vector<String>();
        InputStream is = open (PUG_REST+"/sources/assay/XML");
        try {
            NodeList nodes = parse(new InputSource (is))
                .getElementsByTagName("SourceName");
            for (int i = 0; i < nodes.getLength(); ++i) {
                sources.add(nodes.item(i).getTextContent().trim());
            }
        }
        finally {
            is.close();
        }
        return sources;
    }

    public static Assay parseBioassayXML (InputStream is) throws Exception {
        return parseBioassayXML (parse (new InputSource (is)));
    }

    public static Assay parseBioassayXML (Reader reader) throws Exception {
        return parseBioassayXML (parse (new InputSource (reader)));
    }

    /**
     * Reads the first PC-AssayDescription. The PubChem result types keep their TIDs. Columns
     * with a tested concentration are also grouped by dose-response id into one DoseResponse type
     * each, with the TIDs after the last PubChem TID; its description lists the TIDs of its
     * columns and its test concentrations are theirs, in TID order.
     */
    static Assay parseBioassayXML (Document doc) {
        Element descr = (Element)doc
            .getElementsByTagName("PC-AssayDescription").item(0);
        Assay assay = new Assay ();
        assay.setAID(Integer.parseInt
                     (text (descr, "PC-AssayDescription_aid/PC-ID/PC-ID_id")));
        assay.setName(text (descr, "PC-AssayDescription_name"));
        assay.setDescription(texts (descr, "PC-AssayDescription_description", "\n"));
        assay.setProtocol(texts (descr, "PC-AssayDescription_protocol", "\n"));
        assay.setComment(texts (descr, "PC-AssayDescription_comment", "\n"));

        Element db = child (descr, "PC-AssayDescription_aid-source/PC-Source"
                            +"/PC-Source_db/PC-DBTracking");
        if (db != null) {
            assay.setSourceName(text (db, "PC-DBTracking_name"));
            String id = text (db, "PC-DBTracking_source-id/Object-id/Object-id_str");
            assay.setSourceID(id != null ? id : text 
                              (db, "PC-DBTracking_source-id/Object-id/Object-id_id"));
        }

        String value = text (descr, "PC-AssayDescription_activity-outcome-method");
        if (value != null) {
            assay.setOutcomeMethod(Assay.AOM.values()[Integer.parseInt(value)]);
        }
        assay.setGrant(texts (descr, "PC-AssayDescription_grant-number", ","));
        value = text (descr, "PC-AssayDescription_project-category");
        if (value != null) {
            assay.setCategory(Integer.parseInt(value));
        }

        for (Element xref : children 
                 (descr, "PC-AssayDescription_xref/PC-AnnotatedXRef")) {
            Element data = child (xref, "PC-AnnotatedXRef_xref/PC-XRefData");
            if ((value = text (data, "PC-XRefData_aid")) != null)
                assay.addAID(Integer.parseInt(value));
            if ((value = text (data, "PC-XRefData_pmid")) != null)
                assay.addPublication(Long.parseLong(value));
            if ((value = text (data, "PC-XRefData_gene")) != null)
                assay.addGene(Integer.parseInt(value));
        }
        for (Element target : children 
                 (descr, "PC-AssayDescription_target/PC-AssayTargetInfo")) {
            if ("gene".equals(attr (target, "PC-AssayTargetInfo_molecule-type")))
                assay.addGene(Integer.parseInt
                              (text (target, "PC-AssayTargetInfo_mol-id")));
        }

        int maxtid = 0;
        // dose-response id -> (tid -> concentration)
        Map<Integer, Map<Integer, Double>> series = 
            new TreeMap<Integer, Map<Integer, Double>>();
        ResultType.Unit concUnit = ResultType.Unit.um;
        for (Element r : children (descr, "PC-AssayDescription_results/PC-ResultType")) {
            ResultType rt = new ResultType 
                (Integer.parseInt(text (r, "PC-ResultType_tid")));
            rt.setName(text (r, "PC-ResultType_name"));
            rt.setDescription(texts (r, "PC-ResultType_description", "\n"));
            rt.setType(ResultType.Type.values()
                       [Integer.parseInt(text (r, "PC-ResultType_type"))-1]);
            if ((value = attr (r, "PC-ResultType_unit")) != null) {
                rt.setUnit(unit (value));
            }
            rt.setActiveConcentration("true".equals(attr (r, "PC-ResultType_ac")));
            assay.addResult(rt);
            maxtid = Math.max(maxtid, rt.getTID());

            Element tc = child (r, "PC-ResultType_tc/PC-ConcentrationAttr");
            if (tc != null) {
                double conc = Double.parseDouble
                    (text (tc, "PC-ConcentrationAttr_concentration"));
                rt.setTestConcentration(new Double[]{conc});
                if ((value = attr (tc, "PC-ConcentrationAttr_unit")) != null)
                    rt.setTestConcUnit(concUnit = unit (value));
                value = text (tc, "PC-ConcentrationAttr_dr-id");
                int drid = value != null ? Integer.parseInt(value) : 0;
                Map<Integer, Double> s = series.get(drid);
                if (s == null) {
                    series.put(drid, s = new TreeMap<Integer, Double>());
                }
                s.put(rt.getTID(), conc);
            }
        }

        Map<Integer, String> drnames = new TreeMap<Integer, String>();
        for (Element dr : children (descr, "PC-AssayDescription_dr/PC-AssayDRAttr")) {
            drnames.put(Integer.parseInt(text (dr, "PC-AssayDRAttr_id")), 
                        text (dr, "PC-AssayDRAttr_descr"));
        }
        for (Map.Entry<Integer, Map<Integer, Double>> e : series.entrySet()) {
            ResultType rt = new ResultType (++maxtid);
            String name = drnames.get(e.getKey());
            rt.setName(name != null ? name : ("Dose-Response "+e.getKey()));
            StringBuilder tids = new StringBuilder ();
            for (Integer tid : e.getValue().keySet()) {
                if (tids.length() > 0) tids.append(' ');
                tids.append(tid);
            }
            rt.setDescription(tids.toString());
            rt.setTestConcentration(e.getValue().values().toArray(new Double[0]));
            rt.setTestConcUnit(concUnit);
            rt.setType(ResultType.Type.DoseResponse);
            rt.setUnit(ResultType.Unit.none);
            assay.addResult(rt);
        }

        return assay;
    }

    /**
     * Writes the data of assay as CSV (gzip-compressed if gzip): a header with the fixed columns
     * of CSV_COLUMNS and then the TID of each non dose-response result type of assay, and a row
     * per tested substance with the outcome as PubChem code (1 inactive, 2 active, ...). The data
     * comes from PubChem's CSV, whose result columns are matched to result types by name, or else
     * in TID order. The stream is flushed, not closed.
     */
    public static void downloadBioassayData 
        (OutputStream os, Assay assay, boolean gzip) throws IOException {
        BufferedReader br = new BufferedReader 
            (new InputStreamReader 
             (open (PUG_REST+"/assay/aid/"+assay.getAID()+"/CSV"), "UTF-8"));
        String line = readRecord (br);
        if (line == null) {
            br.close();
            return;
        }
        String[] header = PubChemAssaySource.tokenizer(line, ',');

        Vector<ResultType> types = new Vector<ResultType>();
        for (Enumeration<ResultType> e = assay.getResults(); 
             e.hasMoreElements();) {
            ResultType rt = e.nextElement();
            if (rt.getType() != ResultType.Type.DoseResponse)
                types.add(rt);
        }

        // input column of each output column; -1 means empty
        int[] map = new int[CSV_COLUMNS.length+types.size()];
        Arrays.fill(map, -1);
        Vector<ResultType> unused = new Vector<ResultType>(types);
        for (int i = 0; i < header.length; ++i) {
            int col = -1;
            for (int j = 0; j < CSV_COLUMNS.length && col < 0; ++j)
                if (CSV_COLUMNS[j].equals(header[i])) col = j;
            if (col < 0 && header[i] != null && !header[i].startsWith("PUBCHEM_")
                && !unused.isEmpty()) {
                ResultType rt = unused.get(0);
                for (ResultType t : unused)
                    if (header[i].equals(t.getName())) {
                        rt = t;
                        break;
                    }
                unused.remove(rt);
                col = CSV_COLUMNS.length+types.indexOf(rt);
            }
            if (col >= 0) map[col] = i;
        }

        if (gzip) {
            os = new GZIPOutputStream (os);
        }
        Writer w = new OutputStreamWriter (os, "UTF-8");
        for (int i = 0; i < map.length; ++i) {
            if (i > 0) w.write(',');
            w.write(i < CSV_COLUMNS.length ? CSV_COLUMNS[i] 
                    : String.valueOf(types.get(i-CSV_COLUMNS.length).getTID()));
        }
        w.write('\n');

        int sidcol = map[0];
        String[] field = new String[header.length];
        while ((line = readRecord (br)) != null) {
            PubChemAssaySource.tokenizer(field, line, ',');
            // rows without a numeric SID describe the columns (RESULT_TYPE, ...)
            if (sidcol < 0 || field[sidcol] == null 
                || !field[sidcol].matches("\\d+"))
                continue;

            for (int i = 0; i < map.length; ++i) {
                if (i > 0) w.write(',');
                String value = map[i] < 0 ? null : field[map[i]];
                if (i == 3 && value != null && !value.matches("\\d+")) {
                    for (AssayResults.Outcome o : AssayResults.Outcome.values())
                        if (o.name().equalsIgnoreCase(value))
                            value = String.valueOf(o.ordinal());
                }
                if (value != null) w.write(quote (value));
            }
            w.write('\n');
        }
        br.close();
        w.flush();
        if (gzip) {
            ((GZIPOutputStream)os).finish();
        }
    }

    /**
     * A CSV record: one line, plus the following lines while a double quote is left open.
     */
    static String readRecord (BufferedReader br) throws IOException {
        String line = br.readLine();
        while (line != null && (line.length() 
                                - line.replace("\"", "").length()) % 2 != 0) {
            String next = br.readLine();
            if (next == null) break;
            line += " "+next;
        }
        return line;
    }

    /**
     * Double quotes are dropped (the reader takes them as delimiters); a value with a comma is
     * quoted.
     */
    static String quote (String value) {
        value = value.replace("\"", "");
        return value.indexOf(',') < 0 ? value : "\""+value+"\"";
    }

    static String encode (String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    static InputStream open (String url) throws IOException {
        return new URL (url).openStream();
    }

    /**
     * The non-empty lines of a TXT response, without duplicates, in their order.
     */
    static Object[] getIds (String url) throws IOException {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        BufferedReader br = new BufferedReader 
            (new InputStreamReader (open (url)));
        for (String line; (line = br.readLine()) != null; ) {
            line = line.trim();
            if (line.length() > 0) {
                ids.add(line);
            }
        }
        br.close();
        return ids.toArray();
    }

    static Document parse (InputSource is) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the XML comes over the wire or from callers; don't resolve external entities or DTDs
        dbf.setFeature
            ("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature
            ("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature
            ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return dbf.newDocumentBuilder().parse(is);
    }

    static ResultType.Unit unit (String name) {
        return ResultType.Unit.valueOf(name.toLowerCase().replace('-', '_'));
    }

    /**
     * The element reached from e through the child tag names of path ('/'-separated), or null.
     */
    static Element child (Element e, String path) {
        for (String tag : path.split("/")) {
            Element next = null;
            for (Node n = e.getFirstChild(); n != null && next == null; 
                 n = n.getNextSibling()) {
                if (n instanceof Element && tag.equals(n.getNodeName()))
                    next = (Element)n;
            }
            if ((e = next) == null) break;
        }
        return e;
    }

    /**
     * All elements at path below e; the last tag may repeat.
     */
    static Vector<Element> children (Element e, String path) {
        Vector<Element> elements = new Vector<Element>();
        int pos = path.lastIndexOf('/');
        Element parent = pos < 0 ? e : child (e, path.substring(0, pos));
        if (parent != null) {
            String tag = path.substring(pos+1);
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && tag.equals(n.getNodeName()))
                    elements.add((Element)n);
        }
        return elements;
    }

    static String text (Element e, String path) {
        Element c = child (e, path);
        return c != null ? c.getTextContent().trim() : null;
    }

    /**
     * The value attribute of an enumerated element (e.g. value="float").
     */
    static String attr (Element e, String path) {
        Element c = child (e, path);
        return c != null && c.hasAttribute("value") ? c.getAttribute("value") : null;
    }

    /**
     * The texts of the items (tag_E) of a list element, joined with sep; null without items.
     */
    static String texts (Element e, String tag, String sep) {
        StringBuilder sb = null;
        for (Element item : children (e, tag+"/"+tag+"_E")) {
            if (sb == null) sb = new StringBuilder ();
            else sb.append(sep);
            sb.append(item.getTextContent());
        }
        return sb != null ? sb.toString() : null;
    }
}
