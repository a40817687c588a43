package gov.nih.ncgc.assay.sources;

import gov.nih.ncgc.assay.AbstractAssaySource;
import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayDataDoseResponseHill4p;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssaySelectionModel;
import gov.nih.ncgc.assay.AssaySelectionNode;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.util.PubChemUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Assay source for PubChem bioassays. The tree is source name &rarr; assay (AID); the leaves are
 * filled in by getLatestUpdates. Results come as CSV with the columns SID, external regid, CID,
 * outcome, rank (score), URL, comment, revoke, and then one column per result type whose header
 * cell is the TID.
 */
public class PubChemAssaySource extends AbstractAssaySource {
    private static final long serialVersionUID = 12242007L;

    public static final String NAME = "PubChem";
    public static final String URL = "http://pubchem.ncbi.nlm.nih.gov";

    // fixed CSV columns; result columns start at NUMCOLUMNS
    static final int SID = 0;
    static final int CID = 2;
    static final int OUTCOME = 3;
    static final int RANK = 4;
    static final int URLCOL = 5;
    static final int NUMCOLUMNS = 8;

    /**
     * Receives the results of each data row; row counts from 1 after the header.
     */
    public interface AssayResultsVisitor {
        void visit (int row, AssayResults ar);
    }

    static class AssaySelectionModelPubChem extends AssaySelectionModel {
        private static final long serialVersionUID = 12242007L;

        public AssaySelectionModelPubChem () {
        }

        /**
         * Adds a node per PubChem source and a leaf per AID not yet in the tree. Each leaf is the
         * assay's PubChem description (outcome method, result types, text), named by its AID. A
         * source whose AIDs can't be fetched gets no node.
         */
        @Override
        public void getLatestUpdates () throws Exception {
            AssaySelectionNode root = (AssaySelectionNode)getRoot();
            for (String source : PubChemUtil.getBioassaySources()) {
                int[] aids;
                try {
                    aids = PubChemUtil.getBioassays(source);
                }
                catch (Exception ex) { // left out; the other sources are listed
                    System.err.println("** can't list the assays of "+source+": "+ex);
                    continue;
                }
                String[] spath = {source};
                AssaySelectionNode snode = root.getPath(spath);
                if (snode == null) {
                    snode = root.add(spath);
                    fireNodeInserted (snode);
                }
                for (int aid : aids) {
                    Assay[] apath = {new Assay (aid)};
                    if (snode.getPath(apath) == null) {
                        apath[0] = PubChemUtil.getBioassayDescription(aid);
                        apath[0].setName(String.valueOf(aid));
                        apath[0].setSourceName(source);
                        fireNodeInserted (snode.add(apath));
                    }
                }
            }
            setRoot (root);
            refreshed ();
        }
    }

    public PubChemAssaySource () {
        this (NAME, URL);
    }

    public PubChemAssaySource (String name, String url) {
        super (name, url);
        setSelectionModel (new AssaySelectionModelPubChem ());
        try {
            getSelectionModel().getLatestUpdates();
        }
        catch (Exception ex) { // offline: empty until the next refresh
            System.err.println("** can't list the assays of "+name+": "+ex);
        }
    }

    /**
     * Downloads the data of the leaf of path and passes each row on, without a substance. A leaf
     * without result types first gets them from its PubChem description.
     */
    public void getAssayResults (final Assay[] path) throws Exception {
        Assay assay = path[path.length-1];
        if (assay.getResultSize() == 0) {
            Assay desc = PubChemUtil.getBioassayDescription(assay.getAID());
            for (Enumeration<ResultType> e = desc.getResults(); 
                 e.hasMoreElements(); )
                assay.addResult(e.nextElement());
            assay.setOutcomeMethod(desc.getOutcomeMethod());
            assay.setDescription(desc.getDescription());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        PubChemUtil.downloadBioassayData(bos, assay, false);
        parse (assay, new AssayResultsVisitor () {
                public void visit (int row, AssayResults ar) {
                    fireAssayResultsUpdate (path, null, ar);
                }
            }, new ByteArrayInputStream (bos.toByteArray()));
    }

    /**
     * Parses the CSV (not compressed) of assay; the SID of each row becomes the uid and SID of its
     * results. Rows with fewer fields than the header are skipped.
     */
    public static void parse (Assay assay, AssayResultsVisitor visitor, 
                              InputStream is) throws IOException {
        BufferedReader br = new BufferedReader (new InputStreamReader (is));
        String line = br.readLine();
        if (line == null) {
            return;
        }

        String[] header = tokenizer (line, ',');
        String[] field = new String[header.length];
        for (int row = 1; (line = br.readLine()) != null; ++row) {
            if (!tokenizer (field, line, ',')) {
                System.err.println("*** parsing error for AID="
                                   +assay.getAID()+": "+line);
                continue;
            }
            AssayResults ar = new AssayResults (Long.parseLong(field[SID]));
            ar.setSID(field[SID]);
            parseRow (assay, header, field, ar);
            visitor.visit(row, ar);
        }
        br.close();
    }

    /**
     * Fills ar with the outcome, rank, URL and data of one row: first one dose-response curve per
     * DoseResponse type of the assay, then each single value in TID order.
     */
    protected static void parseRow (Assay assay, String[] header, 
                                    String[] field, AssayResults ar) {
        if (field[OUTCOME] != null) {
            ar.setOutcome(AssayResults.Outcome.instanceOf
                          (Integer.parseInt(field[OUTCOME])));
        }
        if (field[RANK] != null) {
            ar.setRank(Integer.parseInt(field[RANK]));
        }
        if (field[URLCOL] != null) {
            ar.setURL(field[URLCOL]);
        }

        Map<Integer, AssayData> data = new TreeMap<Integer, AssayData>();
        for (int i = NUMCOLUMNS; i < field.length; ++i) {
            int tid = Integer.parseInt(header[i]);
            AssayData ad = parseField (assay.getResult(tid), field[i]);
            if (ad != null) {
                data.put(tid, ad);
            }
        }

        Set<Integer> mask = new HashSet<Integer>();
        for (Enumeration<ResultType> e = assay.getResults(); 
             e.hasMoreElements(); ) {
            ResultType rt = e.nextElement();
            if (rt.getType() != ResultType.Type.DoseResponse) 
                continue;

            Double[] conc = rt.getTestConcentration();
            String[] toks = rt.getDescription().split("\\s+");
            Vector<Double> dose = new Vector<Double>();
            Vector<Double> response = new Vector<Double>();
            for (int i = 0; i < toks.length && i < conc.length; ++i) {
                AssayData ad = data.get(Integer.parseInt(toks[i]));
                if (ad != null && conc[i] != null 
                    && ad.getValue() instanceof Number) {
                    dose.add(conc[i]*toMolar (rt.getTestConcUnit()));
                    response.add(((Number)ad.getValue()).doubleValue());
                }
            }
            AssayDataDoseResponseHill4p dr = new AssayDataDoseResponseHill4p
                (rt.getTID(), response.toArray(new Double[0]));
            dr.setDose(dose.toArray(new Double[0]));
            checkForHillParams (assay, data.values(), rt.getName(), dr, mask);
            ar.addData(dr);
        }

        for (AssayData ad : data.values()) {
            ar.addData(ad);
        }
    }

    /**
     * The factor that converts a concentration in unit to molar; micromolar is assumed for a
     * unit that is not a molar concentration.
     */
    static double toMolar (ResultType.Unit unit) {
        switch (unit) {
        case m: return 1.;
        case mm: return 1e-3;
        case nm: return 1e-9;
        case pm: return 1e-12;
        case fm: return 1e-15;
        }
        return 1e-6;
    }

    /**
     * The value of text as the type of rt; null for an empty field or a number that does not
     * parse. Bool is true for "true", "yes" (any case) or "1".
     */
    protected static AssayData parseField (ResultType rt, String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        AssayData ad = new AssayData (rt.getTID());
        try {
            switch (rt.getType()) {
            case Float: ad.setValue(Double.parseDouble(text)); break;
            case Int: ad.setValue(Integer.parseInt(text)); break;
            case Bool: 
                ad.setValue(text.equalsIgnoreCase("true") 
                            || text.equalsIgnoreCase("yes")
                            || text.equals("1"));
                break;
            default: ad.setValue(text);
            }
        }
        catch (NumberFormatException ex) {
            return null;
        }
        return ad;
    }

    /**
     * Looks among the values of a row for the Hill fit of the curve dr: the active concentration
     * (the column marked as such, or named AC50, IC50, EC50 or Potency; converted to molar), the
     * Hill slope, and the zero and infinite activity. When some parameter column names contain
     * name (the curve's name), only those are used, so assays with several curves get each
     * curve's own parameters. A column used for one curve is added to mask and not used again.
     */
    protected static void checkForHillParams 
        (Assay assay, Collection<AssayData> data, String name,
         AssayDataDoseResponseHill4p dr, Set<Integer> mask) {
        String curve = name != null ? name.toLowerCase() : "";
        boolean named = false;
        for (AssayData ad : data) {
            if (!mask.contains(ad.getTID()) 
                && hillParam (assay.getResult(ad.getTID())) > 0
                && paramName(assay, ad).contains(curve)) {
                named = true;
                break;
            }
        }

        boolean[] found = new boolean[5];
        for (AssayData ad : data) {
            ResultType rt = assay.getResult(ad.getTID());
            int p = hillParam (rt);
            if (p == 0 || found[p] || mask.contains(ad.getTID())
                || !(ad.getValue() instanceof Number)
                || (named && !paramName(assay, ad).contains(curve)))
                continue;

            double v = ((Number)ad.getValue()).doubleValue();
            switch (p) {
            case 1: dr.setAc50(v*toMolar (rt.getUnit())); break;
            case 2: dr.setHillCoef(v); break;
            case 3: dr.setZeroAct(v); break;
            case 4: dr.setInfAct(v); break;
            }
            found[p] = true;
            mask.add(ad.getTID());
        }
    }

    static String paramName (Assay assay, AssayData ad) {
        String n = assay.getResult(ad.getTID()).getName();
        return n != null ? n.toLowerCase() : "";
    }

    // 1 ac50, 2 hill slope, 3 zero activity, 4 infinite activity, 0 none
    static int hillParam (ResultType rt) {
        String n = rt.getName() != null ? rt.getName().toLowerCase() : "";
        if (n.contains("log")) return 0;
        if (rt.isActiveConcentration() || n.contains("ac50") 
            || n.contains("ic50") || n.contains("ec50") 
            || n.contains("potency")) return 1;
        if (n.contains("hill")) return 2;
        if (n.contains("zero")) return 3;
        if (n.contains("infinite")) return 4;
        return 0;
    }

    /**
     * Splits a CSV line. Delimiters inside double quotes are kept, quote characters are dropped,
     * and an empty field gives null; a trailing empty field is not added. For example, a,"b,c",,d
     * gives a, b,c, null and d.
     */
    public static String[] tokenizer (String line, char delim) {
        Vector<String> toks = new Vector<String>();
        StringBuilder tok = new StringBuilder ();
        boolean quoted = false;
        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            }
            else if (ch == delim && !quoted) {
                toks.add(tok.length() > 0 ? tok.toString() : null);
                tok.setLength(0);
            }
            else {
                tok.append(ch);
            }
        }
        if (tok.length() > 0) {
            toks.add(tok.toString());
        }
        return toks.toArray(new String[0]);
    }

    /**
     * As above, into tokens; an empty last field fills its slot with null. Fields beyond
     * tokens.length are dropped. True when every slot was filled.
     */
    public static boolean tokenizer (String[] tokens, String line, char delim) {
        StringBuilder tok = new StringBuilder ();
        boolean quoted = false;
        int pos = 0;
        for (int i = 0; i < line.length() && pos < tokens.length; ++i) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            }
            else if (ch == delim && !quoted) {
                tokens[pos++] = tok.length() > 0 ? tok.toString() : null;
                tok.setLength(0);
            }
            else {
                tok.append(ch);
            }
        }
        if (pos < tokens.length) {
            tokens[pos++] = tok.length() > 0 ? tok.toString() : null;
        }
        return pos == tokens.length;
    }
}
