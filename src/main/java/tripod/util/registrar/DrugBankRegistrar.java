/*
 * Loads drug cards from a text file and reconciles each approved small molecule against compounds
 * already held in a remote compound registry. Cards are parsed one at a time by nextDrugCard into
 * a DrugCard, turned into a molecule, then standardized and hashed. Registered compounds are
 * looked up by CAS number, by structure hash keys and by synonyms. A unique match has the card's
 * data, PubMed documents and UniProt targets attached to that compound. Each molecule is written
 * to one of four SDF files: matched, conflict, missing, or a manual-inspection file for a fixed
 * list of card ids.
 */
package tripod.util.registrar;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

/**
 * Holds registry handles and open output streams for one run, so one instance should process a
 * whole card file before the program exits.
 */
public class DrugBankRegistrar implements Registrar {
    private static final Logger logger = Logger.getLogger(DrugBankRegistrar.class
                    .getName());

    /**
     * One parsed drug card, kept as raw label-to-text properties plus per-target property maps,
     * filled in only by nextDrugCard.
     */
    static class DrugCard {
        String name;
        /**
         * Keys are section labels with colons removed; values are the section's non-blank lines
         * joined by newlines.
         */
        Map props = new HashMap();
        /**
         * Each map holds an Integer under "index" plus the target's own labels, such as
         * "SwissProt_ID".
         */
        List<Map> targets = new ArrayList<Map>();
        List<String> refs = new ArrayList<String>();

        DrugCard(String name) {
            this.name = name;
        }

        /**
         * Produces a debug string such as {DB00001,Generic_Name="x",targets={
         * {index="1",SwissProt_ID="P1"}}} with one line per target.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder("{" + name);
            for (Iterator it = props.entrySet().iterator();
                                it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                sb.append("," + e.getKey() + "=\"" + e.getValue() + "\"");
            }
            sb.append(",targets={");
            for (Map m : targets) {
                sb.append("\n  {");
                for (Iterator it = m.entrySet().iterator();
                                    it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    sb.append(e.getKey() + "=\"" + e.getValue() + "\",");
                }
                // Replaces the trailing comma after the last entry with the closing brace; a
                // target map always has at least "index", so there is always a comma to replace.
                sb.setCharAt(sb.length() - 1, '}');
            }
            sb.append("}}");

            return sb.toString();
        }

        /**
         * Returns one element per line of the section, or an empty array when the label is absent
         * or holds "Not Available", so callers can loop without null checks.
         */
        String[] get(String name) {
            String contents = (String) props.get(name);
            if (contents != null
                        && !contents.equals("Not Available")) {
                return contents.split("\\n");
            }
            return new String[0];
        }

        String[] getRefs() {
            return get("Drug_Reference");
        }

        /**
         * True only when every argument matches some Drug_Type line, ignoring case; for ("Small
         * Molecule", "Approved") a card typed "Approved\nSmall Molecule" gives matches 2 and
         * passes.
         */
        boolean isType(String... args) {
            String[] types = get("Drug_Type");
            int matches = 0;
            for (String arg : args) {
                for (String t : types) {
                    if (arg.equalsIgnoreCase(t)) {
                        // With a single argument the first hit is enough, so this returns early.
                        if (args.length == 1) {
                              return true;
                                                              }
                        ++matches;
										break;
                    }
                }
            }
            // The break above counts each argument at most once, so duplicate type lines cannot
            // inflate the count.
            return matches == args.length;
        }

        /**
         * Parses the isomeric SMILES into a molecule named after the card and copies card fields
         * onto it as properties; returns null when there is no SMILES or parsing throws.
         */
        Molecule getMol() {
            String smiles = (String) props.get("Smiles_String_isomeric");
            if (smiles == null || smiles.equals("Not Available")) {
                  return null;
                          }
            try {
                MolHandler mh = new MolHandler(smiles);
                Molecule mol = mh.getMolecule();
                mol.setName(name);
                mol.setProperty("SMILES", smiles);

                // Collects brand, generic, synonym, IUPAC and mixture names into one
                // newline-separated list, which later drives both the synonym search and the
                // synonyms added to a matched compound.
                StringBuilder syn = new StringBuilder();

                String brandNames = (String) props.get("Brand_Names");
                if (!brandNames.equals("Not Available")) {
                    if (syn.length() > 0) {
                          syn.append("\n");
                                                              }
                    syn.append(brandNames);
                 }

                String genericName = (String) props.get("Generic_Name");
                if (!genericName.equals("Not Available")) {
                    if (syn.length() > 0) {
                          syn.append("\n");
                                                              }
                    syn.append(genericName);
                 }

                String synonyms = (String) props.get("Synonyms");
                if (!synonyms.equals("Not Available")) {
                    if (syn.length() > 0) {
                          syn.append("\n");
                                                              }
                    syn.append(synonyms);
                 }

                String iupacName = (String) props.get("Chemical_IUPAC_Name");
                if (!iupacName.equals("Not Available")) {
                    if (syn.length() > 0) {
                          syn.append("\n");
                                                              }
                    syn.append(iupacName);
                 }

                String brandMixtures = (String) props.get("Brand_Mixtures");
                if (!brandMixtures.equals("Not Available")) {
                    if (syn.length() > 0) {
                          syn.append("\n");
                                                              }
                    syn.append(brandMixtures);
                 }

                // SYNONYMS is left unset when every name section is unavailable, and callers treat
                // its absence as an empty list.
                if (syn.length() > 0) {
                    mol.setProperty("SYNONYMS", syn.toString());
                }

                // These property names are read back by updateCompound, so renaming one here means
                // changing it there as well.
                setProp(mol, "MOA", "Mechanism_Of_Action");
                setProp(mol, "PUBCHEM_CID", "PubChem_Compound_ID");
                setProp(mol, "CAS", "CAS_Registry_Number");
                setProp(mol, "Indication", "Indication");
                setProp(mol, "Wikipedia", "Wikipedia_Link");

                return mol;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't get mol for " + name
                           + ": " + smiles, ex);
            }
            return null;
        }

        /**
         * Copies one card field onto the molecule under another name and reports whether a usable
         * value existed.
         */
        boolean setProp(Molecule mol, String name, String key) {
            String value = (String) props.get(key);
            if (value != null
                        && !value.equals("Not Available")) {
                mol.setProperty(name, value);
                return true;
            }
            return false;
        }
    }

    /**
     * Reads lines until a #END_DRUGCARD line or end of input and returns the card begun by the
     * last #BEGIN_DRUGCARD line, or null when the input is exhausted without one; main calls it
     * repeatedly on the same reader.
     */
    static DrugCard nextDrugCard(BufferedReader br)
                    throws IOException {
        DrugCard de = null;
        String label = null;

        StringBuilder content = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // The card name is the second whitespace-separated token of the begin line, e.g.
            // "#BEGIN_DRUGCARD DB00001" gives "DB00001".
            if (line.startsWith("#BEGIN_DRUGCARD")) {
                String[] toks = line.split("[\\s]+");
                de = new DrugCard(toks[1]);
            } else if (line.startsWith("#END_DRUGCARD")) {
                break;
            } else if (de != null) {
                // A blank line ends the current section; repeated blank lines are skipped because
                // the content buffer is already empty.
                if (line.equals("")) {
                    if (label == null
                        || content.length() == 0) {
                        continue;
                    }

                    // Target labels carry a number, so "Drug_Target_3_SwissProt_ID" goes into the
                    // map whose index is 3 under the key "SwissProt_ID".
                    if (label.startsWith("Drug_Target")) {
                        int pos0 = "Drug_Target_".length();
                        int pos1 = label.indexOf('_', pos0);
                        if (pos0 < 0 || pos1 < 0) {
                            logger.log(Level.SEVERE, "Bogus target label: "
                                               + label);
                        } else {
                            // For that example, pos0 is 12 and pos1 is the underscore after "3",
                            // so the substring parses to 3.
                            int index = Integer.parseInt
                                                (label.substring(pos0, pos1));
                            label = label.substring(pos1 + 1);
                            boolean found = false;
                            for (Map m : de.targets) {
                                Integer id = (Integer) m.get("index");
                                if (id != null
                                    && id.intValue() == index) {
                                    m.put(label, content.toString());
                                    found = true;
                                    break;
                                }
                            }
                            // The first section seen for a target number creates its map; later
                            // sections with the same number reuse it.
                            if (!found) {
                                Map m = new HashMap();
                                m.put("index", index);
                                m.put(label, content.toString());
                                de.targets.add(m);
                            }
                        }
                    } else {
                        de.props.put(label, content.toString());
                    }
                    // Clears the buffer so the next section starts empty; the label stays set
                    // until the next # line replaces it.
                    content.setLength(0);
                } else if (line.startsWith("#")) {
                    // Drops the two leading characters (the # and one more) and removes every
                    // colon, so "# Generic_Name:" becomes "Generic_Name".
                    label = line.substring(2).replaceAll(":", "");
                } else {
                    // Lines of a section are joined with newlines, which get() and the synonym
                    // list later split on.
                    if (content.length() > 0) {
                        content.append("\n");
                    }
                    content.append(line);
                }
            }
        }

        // Null when the input ended before any begin marker was read.
        return de;
    }

    private DataSourceLocator locator;

    private CompoundRegistry compoundRegistry;
    private TargetRegistry targetRegistry;
    private DocumentRegistry docRegistry;
    private XRefRegistry xrefRegistry;
    private XRef xref;

    /**
     * The four streams receive SDF records for unmatched, ambiguous, manually flagged and matched
     * molecules; each is flushed after every record.
     */
    private PrintStream missing;
    private PrintStream conflict;
    private PrintStream manual;
    private PrintStream matched;
    /**
     * Single-element array holding the run's cross-reference id, passed to registry calls as the
     * provenance of new documents, targets and links.
     */
    String[] xrefs;

    /**
     * Opens the four SDF files in the working directory, replacing any earlier contents, then
     * resolves all four registries through one locator.
     */
    public DrugBankRegistrar(String tag, DataSource dst)
                    throws Exception {
        locator = new DataSourceLocator(dst);
        missing = new PrintStream(new FileOutputStream(
                            "drugbank_missing.sdf"));
        conflict = new PrintStream(new FileOutputStream(
                            "drugbank_conflict.sdf"));
        manual = new PrintStream(new FileOutputStream(
                            "drugbank_manual_inspec.sdf"));
        matched = new PrintStream(new FileOutputStream(
                            "drugbank_matched.sdf"));

        compoundRegistry = getRegistry(CompoundRegistry.class);
        targetRegistry = getRegistry(TargetRegistry.class);
        docRegistry = getRegistry(DocumentRegistry.class);
        xrefRegistry = getRegistry(XRefRegistry.class);

        // Every compound update and link made by this run is tagged with the id of this xref,
        // created from the given tag.
        xref = xrefRegistry.createXRef(tag, XRef.Type.Database);
        xrefs = new String[] { xref.getId() };
    }

    public <T extends EntityRegistry> T getRegistry(Class<T> clazz)
                    throws RegistryException {
        return locator.getRegistry(clazz);
    }

    /**
     * Card names whose molecules are also written to the manual-inspection file; their
     * registration still proceeds like any other card.
     */
    static Set<String> manualInspection = new HashSet<String>();

    static {
        String[] list = {
            "DB00118", "DB00985", "DB01003", "DB01049", "DB01053",
            "DB01063", "DB01075", "DB01088", "DB01094", "DB01110",
            "DB01223", "DB01225", "DB01413", "DB01435", "DB04835",
            "DB06439", "DB01287", "DB01303"
        };
        for (String s : list) {
            manualInspection.add(s);
        }
    }

    /**
     * Outcome of reconciliation: Match means exactly one candidate, Conflict more than one,
     * Missing none; Unknown only remains if no branch set a state.
     */
    enum State {
        Match,
        Conflict,
        Missing,
        Unknown
    }

    /**
     * Skips cards that fail the type filter or have no molecule, reconciles the rest and acts on
     * the result: update and link on a single match, otherwise write the molecule to the conflict
     * or missing file.
     */
    public void register(DrugCard card) throws Exception {
        // only approved small molecules
        if (!card.isType("Small Molecule", "Approved")) {
            return;
        }

        Molecule mol = card.getMol();
        if (mol == null) {
            return;
        }

        // Written before standardization, so the manual file holds the molecule as parsed from the
        // card.
        if (manualInspection.contains(card.name)) {
            manual.print(mol.toFormat("sdf"));
            manual.flush();
        }

        // Standardization and hashing use only the largest fragment, so salts and counter-ions do
        // not affect the structure lookup.
        MolStandardizer molstd = new MolStandardizer();
        molstd.standardize(mol);
        Molecule largestComponent = molstd.getLargestFragment();
        String[] hashKeys = MolStandardizer.hashKeyArray
                                (largestComponent);
        // The stored HashKey is the three hash keys concatenated, then a space, then the canonical
        // SMILES, and is carried into every output SDF record.
        StringBuilder hashKey = new StringBuilder();
        hashKey.append
                (hashKeys[0] + hashKeys[1] + hashKeys[2]
                                       + " "
                                       + MolStandardizer
                                                  .canonicalSMILES
                                                          (largestComponent));
        mol.setProperty("HashKey", hashKey.toString());

        /*
         * 3-way reconciliation of CAS number (set1), molecule hash
         * keys (set2) and synonyms (set3) against registered compounds.
         */
        Set<Compound> set1 = checkField
                                     ("cas", card.get("CAS_Registry_Number"));
        Set<Compound> set2 = checkMol(hashKeys);
        String synonyms = mol.getProperty("SYNONYMS");
        Set<Compound> set3 = checkField
                                     ("syn",
                                      synonyms == null ? new String[0]
                                                 : synonyms.split("\n"));

        // Pairwise and triple intersections show which candidates agree on two or all three kinds
        // of evidence.
        Set<Compound> matches12 = new HashSet<Compound>(set1);
        matches12.retainAll(set2);
        Set<Compound> matches13 = new HashSet<Compound>(set1);
        matches13.retainAll(set3);
        Set<Compound> matches23 = new HashSet<Compound>(set2);
        matches23.retainAll(set3);
        // matching everything...
        Set<Compound> matches123 = new HashSet<Compound>(set1);
        matches123.retainAll(set2);
        matches123.retainAll(set3);

        Set<Compound> matches = new HashSet<Compound>();
        State state = State.Unknown;

        // Agreement on all three wins outright; e.g. CAS gives {A,B}, structure {A}, synonyms
        // {A,C}, so the triple set is {A} and the result is a Match on A.
        if (!matches123.isEmpty()) {
            state = matches123.size() == 1
                      ? State.Match : State.Conflict;
            matches.addAll(matches123);
        } else {
            if (!matches12.isEmpty()) {
                mol.setProperty("CAS_MOL_MATCH",
                                toString(matches12));
            }
            if (!matches13.isEmpty()) {
                mol.setProperty("CAS_SYN_MATCH",
                                toString(matches13));
            }
            if (!matches23.isEmpty()) {
                mol.setProperty("SYN_MOL_MATCH",
                                toString(matches23));
            }

            // Without a triple agreement, any structure hit decides next, ahead of every pairwise
            // set.
            if (!set2.isEmpty()) {
                state = set2.size() == 1
                          ? State.Match : State.Conflict;
                matches.addAll(set2);
            } else if (matchHashKey(matches, matches12, hashKeys)
                    || matchHashKey(matches, matches13, hashKeys)
                    || matchHashKey(matches, matches23, hashKeys)) {
                // matches only grows inside matchHashKey, so its size here counts the compounds
                // whose stored keys start with the molecule's keys.
                state = matches.size() == 1
                          ? State.Match : State.Conflict;
            } else if (!matches12.isEmpty()) {
                state = matches12.size() == 1
                          ? State.Match : State.Conflict;
                matches.addAll(matches12);
            } else if (!matches23.isEmpty()) {
                state = matches23.size() == 1
                          ? State.Match : State.Conflict;
                matches.addAll(matches23);
            } else if (!matches13.isEmpty()) {
                state = matches13.size() == 1
                          ? State.Match : State.Conflict;
                matches.addAll(matches13);
            } else {
                // No candidate from any evidence, so the molecule is reported as missing and no
                // registry is changed.
                state = State.Missing;
            }
        }

        // Only the Match case writes to the registries; Conflict and Missing only write SDF output
        // for later review.
        switch (state) {
        case Match:
            mol.setProperty("MATCH", toString(matches));
            // set is single element set..
            Compound c = matches.iterator().next();
            // The compound is updated before documents and targets are linked to it.
            updateCompound(c, mol);
            matched.print(mol.toFormat("sdf"));
            matched.flush();
            registerDocs(c, card);
            registerTargets(c, card);
            break;
        case Conflict:
            conflict.print(mol.toFormat("sdf"));
            conflict.flush();
            break;
        case Missing:
            missing.print(mol.toFormat("sdf"));
            missing.flush();
            break;
        default:
            logger.warning("Unhandled state!");
        }
    }

    /**
     * Copies the molecule's synonyms and card fields onto the compound, records the card name as
     * its external id under this run's xref, and saves it with one registry update.
     */
    void updateCompound(Compound compound, Molecule mol)
                    throws Exception {
        String synonyms = mol.getProperty("SYNONYMS");
        for (String s
             : synonyms == null ? new String[0] : synonyms.split("\n")) {
            compound.addSynonym(s);
        }
        // The deposited structure is the card's original SMILES, not the standardized fragment.
        compound.add("CompoundDeposited",
                     mol.getProperty("SMILES"));
        compound.add("CompoundCAS", mol.getProperty("CAS"));
        compound.add("CompoundCID",
                     mol.getProperty("PUBCHEM_CID"));
        compound.add("CompoundMOA", mol.getProperty("MOA"));
        compound.add("Wikipedia",
                     mol.getProperty("Wikipedia"));
        compound.add("CompoundIndication",
                     mol.getProperty("Indication"));
        // Links the compound to this run's source and to the drug card name, so later lookups can
        // trace it back to the card.
        compound.addXRef(xref.getId());
        compound.addExtId(xref.getId(), mol.getName());
        compoundRegistry.update(compound);
    }

    /**
     * Each reference line is split on tabs and its first column is taken as a PubMed id; that
     * document is registered and linked to the compound.
     */
    void registerDocs(Compound c, DrugCard card)
                    throws Exception {
        for (String ref : card.getRefs()) {
            String[] r = ref.split("\t");
            try {
                // Non-numeric first columns throw here and are logged and skipped, so one bad
                // reference does not stop the rest.
                long pubmedId = Long.parseLong(r[0]);
                Document[] docs = docRegistry
                                          .registerPubMedDocuments
                                                  (xrefs,
                                                   new long[] { pubmedId });
                for (Document d : docs) {
                    compoundRegistry.addLink
                                             (xrefs, Document.class,
                                              c.getId(), d.getId());
                }
            } catch (NumberFormatException ex) {
                logger.warning("Ignore reference: " + r[0]);
            }
        }
    }

    /**
     * Each target's SwissProt_ID section may list several accessions, one per line; each is
     * registered as a UniProt target and linked to the compound.
     */
    void registerTargets(Compound c, DrugCard card)
                    throws Exception {
        for (Map target : card.targets) {
            int index = ((Integer) target.get("index"))
                                        .intValue();
            // Targets whose card lacks an accession, or marks it "Not Available", are skipped.
            String swiss = (String) target.get("SwissProt_ID");
            if (swiss != null
                && !swiss.equals("Not Available")) {
                Target[] targets = targetRegistry
                                           .registerUniProtTargets
                                                   (xrefs,
                                                    swiss.split("\n"));
                for (Target t : targets) {
                    compoundRegistry.addLink
                                             (xrefs, Target.class,
                                              c.getId(), t.getId());
                }
            }
        }
    }

    /**
     * Formats candidates for SDF properties: one line per compound with id, hash key and
     * standardized form, followed by its component hash keys when it has more than one component.
     */
    String toString(Collection<Compound> set) {
        StringBuilder sb = new StringBuilder();
        for (Compound c : set) {
            sb.append(c.getId() + " "
                              + c.get("CompoundHashKey")
                              + " "
                              + c.get("CompoundStandardized"));
            String[] comps = c.get
                                     ("CompoundComponentHashKey", new String[0]);
            // A single component would only repeat the compound's own key, so it is listed only
            // for multi-component compounds.
            if (comps.length > 1) {
                for (String s : comps) {
                    sb.append("\n" + s);
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Tries the full three-key prefix first; only if that adds nothing does it retry with the
     * looser two-key prefix.
     */
    boolean matchHashKey(Set<Compound> matches,
                         Collection<Compound> compounds,
                         String[] hashKeys) {
        // The || short-circuits, so the two-key pass runs only when the three-key pass returned
        // false.
        return matchHashKey(matches, compounds, hashKeys[0]
                                                + hashKeys[1] + hashKeys[2])
                   || matchHashKey(matches, compounds,
                                   hashKeys[0] + hashKeys[1]);
    }

    /**
     * Adds each compound whose whole hash key, or any of its component keys, starts with the given
     * prefix, and returns true only if matches actually grew.
     */
    boolean matchHashKey(Set<Compound> matches,
                         Collection<Compound> compounds,
                         String hashKey) {
        int n = matches.size();
        for (Compound c : compounds) {
            String hkey = (String) c.get("CompoundHashKey");
            // Prefix matching lets a shorter key built from fewer hash parts match the longer
            // stored key.
            if (hkey.startsWith(hashKey)) {
                matches.add(c);
            } else {
                String[] hashKeys = c.get
                                      ("CompoundComponentHashKey", new String[0]);
                for (String hk : hashKeys) {
                    if (hk.startsWith(hashKey)) {
                        matches.add(c);
                    }
                }
            }
        }
        // Comparing sizes rather than counting adds means compounds already in matches, or added
        // twice, are not counted again.
        return (matches.size() - n) > 0;
    }

    /**
     * Builds a query like cas:("50-78-2" OR "x") over the given values and collects every matching
     * compound across all result pages.
     */
    Set<Compound> checkField
                          (Object field, String... values)
                    throws Exception {
        Set<Compound> compounds = new HashSet<Compound>();
        // No values means no query is sent and an empty set is returned.
        if (values.length == 0) {
            return compounds;
        }
        StringBuilder query = new StringBuilder(field + ":(");
        int j = 0;
        for (int i = 0; i < values.length; ++i) {
            String s = values[i];
            // Values with a bracket, parenthesis or quote at any position after the first are
            // skipped, so they never become part of the query.
            if (s.indexOf('[') > 0
                || s.indexOf('(') > 0
                || s.indexOf('\"') > 0) {
                continue;
            }
            // j counts values actually added, so " OR " goes only between kept values and never
            // before the first.
            if (j++ > 0) {
                  query.append(" OR ");
              }
            query.append("\"" + s + "\"");
        }
        query.append(")");

        // The whole result stream is paged into the set; duplicates across pages collapse because
        // it is a set.
        InputStream is = compoundRegistry.search
                                                  (new EntityQuery
                                                                   (query
                                                                                    .toString
                                                                                     ()));
        EntityStreamPager<Compound> pager = new EntityStreamPager<Compound>(is);
        pager.start();
        while (pager.nextPage(compounds, false));
        return compounds;
    }

    /**
     * Searches for compounds whose three hash fields equal the molecule's keys, retrying with only
     * the first two when the exact search finds nothing.
     */
    Set<Compound> checkMol(String[] hashKeys)
                    throws Exception {
        Set<Compound> compounds = new HashSet<Compound>();
        EntityStreamPager<Compound> pager = new EntityStreamPager<Compound>(
                            compoundRegistry.search
                                                     (new EntityQuery
                                                                      ("hash1:"
                                                                              + hashKeys[0]
                                                                              + " AND "
                                                                              + "hash2:"
                                                                              + hashKeys[1]
                                                                              + " AND "
                                                                              + "hash3:"
                                                                              + hashKeys[2])));
        pager.start();
        while (pager.nextPage(compounds, false));
        // The two-key retry widens the search when the strict match finds no compound.
        if (compounds.isEmpty()) {
            pager = new EntityStreamPager<Compound>(
                                compoundRegistry.search
                                                         (new EntityQuery
                                                                          ("hash1:"
                                                                                  + hashKeys[0]
                                                                                  + " AND "
                                                                                  + "hash2:"
                                                                                  + hashKeys[1])));
            pager.start();
            while (pager.nextPage(compounds, false));
        }

        return compounds;
    }

    /**
     * Arguments are the drug-card file, then key=value options. url, user, pass and tag set the
     * connection; any other key is kept as a field. An option with no '=' is ignored with a
     * warning; a value may itself contain '='.
     */
    public static void main(String[] argv) throws Exception {
        // Defaults used when no option overrides them.
        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";
        String tag = "DrugBank v2.5";

        if (argv.length < 1) {
            System.err.println("Usage: "
                                       + "DrugBankRegistrar DRUGCARDS.TXT [OPTION]");
            System.err.println("where [OPTION] can be one or "
                                       + "more of the following:");
            System.err.println(" url=" + url);
            System.err.println(" user=" + user);
            System.err.println(" pass=****");
            System.err.println(" tag=DrugBank");
            System.err.println("Unrecognized options are assumed "
                                       + "as registration fields.");
            System.exit(1);
        }

        String file = argv[0];
        Map<String, String> params
                                = new HashMap<String, String>();
        for (int i = 1; i < argv.length; ++i) {
            // The limit of 2 keeps any further '=' in the value, so "pass=a=b" sets the password
            // to "a=b".
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) {
                logger.log(Level.WARNING, "Invalid option ignored: "
                                   + argv[i]);
            } else if (toks[0].equalsIgnoreCase("url")) {
                url = toks[1];
            } else if (toks[0].equalsIgnoreCase("user")) {
                user = toks[1];
            } else if (toks[0].equalsIgnoreCase("pass")) {
                pass = toks[1];
            } else if (toks[0].equalsIgnoreCase("tag")) {
                tag = toks[1];
            } else {
                params.put(toks[0], toks[1]);
            }
        }

        logger.info(" URL: " + url + " USER: " + user);
        // Logs one asterisk per password character, so only its length is shown.
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < pass.length(); ++i) {
            mask.append("*");
        }
        logger.info("PASS: " + mask);
        DataSource ds = new DefaultDataSource(url);
        if (user != null) {
            ds.setCredential(new Credential(user, pass));
        }
        // The data source's authenticator is set before the registrar is built, since the
        // constructor already talks to the registries.
        DataSourceAuthenticator.setSwingAuthenticator(ds);

        logger.info(" TAG: " + tag);
        DrugBankRegistrar drugbank = new DrugBankRegistrar(tag,
                                                           ds);
        BufferedReader br = new BufferedReader(
                                               new InputStreamReader
                                                       (new FileInputStream(
                                                                            file)));
        // Cards are processed strictly in file order until nextDrugCard returns null at end of
        // file; an exception from any card ends the run.
        for (DrugCard dc; (dc = nextDrugCard(br)) != null;) {
            drugbank.register(dc);
        }
        br.close();
    }
}
