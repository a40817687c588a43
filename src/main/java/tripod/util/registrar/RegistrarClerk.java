/*
 * Command-line maintenance routines for a chemical-compound registry that is reached through a
 * DataSourceLocator; the constructor resolves the compound registry that nearly every other method
 * shares. Most routines stream entities page by page with EntityStreamPager, edit names,
 * properties, cross-reference collections (XRefs) or external ids, then write each change back
 * with update. An INN lookup map filled by setINNLookups is read by checkINN_Names and addNewINNs,
 * so it must be loaded first, and four error counters are filled by checkCompound and reported by
 * checkCompounds. main parses key=value options, builds the clerk, optionally applies the INN
 * lookup, then runs updateXRefs and closes.
 */
package tripod.util.registrar;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultCompound;
import tripod.core.DefaultDataSource;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;
import tripod.core.util.EntityUtils;

/**
 * Compound management 
 */
public class RegistrarClerk {

    private static final Logger logger = 
        Logger.getLogger(RegistrarClerk.class.getName());

    /**
     * Resolves every registry this class uses; getRegistry delegates to it for each registry type.
     */
    private DataSourceLocator locator;
    /**
     * Resolved once in the constructor and shared by most methods; close() closes only this
     * registry, so registries obtained later through getRegistry are not closed by it.
     */
    private CompoundRegistry compoundRegistry;
    /**
     * Lookup from a name (first column of the file given to setINNLookups) to its third column,
     * stored as a URL on compounds. Lookups lowercase the synonym first, so a key containing
     * uppercase letters never matches; while the map is empty, INN matching finds nothing.
     */
    private Map<String, String> inn = new HashMap<String, String>();

    /**
     * Building the locator and resolving the compound registry both happen here, so a data source
     * that cannot be reached fails at construction rather than on first use.
     */
    public RegistrarClerk (DataSource ds) throws Exception {
        locator = new DataSourceLocator (ds);
        compoundRegistry = getRegistry (CompoundRegistry.class);
    }

    /**
     * Generic lookup for any registry type, e.g. getRegistry(XRefRegistry.class); each call goes
     * through the locator, and the caller decides whether to close what it gets.
     */
    public <T extends EntityRegistry> T getRegistry (Class<T> clazz)
        throws RegistryException {
        return locator.getRegistry(clazz);
    }

    /**
     * A null check guards against a registry that was never assigned; nothing else is released
     * here.
     */
    public void close () throws Exception {
        if (compoundRegistry != null) {
            compoundRegistry.close();
        }
    }

    /**
     * Reads a comma-separated file and keeps only rows that split into exactly three fields,
     * mapping field one to field three and ignoring field two. For example "alpha,x,u1" stores
     * alpha→u1. A field containing a comma yields more tokens and the row is dropped, and since
     * split discards trailing empty strings, "alpha,x," gives two tokens and is dropped too. A
     * repeated key keeps the value from its last row.
     */
    public void setINNLookups (String file) throws Exception {
        BufferedReader br = new BufferedReader (new FileReader (file));
        String line;
        while ((line = br.readLine()) != null) {
            String[] toks = line.split(",");
            if (toks.length == 3) {
                inn.put(toks[0], toks[2]);
            }
        }
        br.close();
        logger.info(inn.size()+" names loaded!");
    }

    /**
     * Walks every compound and, for each synonym whose lowercased form is in the INN map, sets the
     * compound name to that synonym, adds the mapped URL and updates the compound. A compound with
     * two matching synonyms is updated twice and ends named after the later one, and matches
     * counts matching synonyms, not compounds. Each hit is also printed as id, synonym and URL
     * separated by tabs.
     */
    void checkINN_Names () throws Exception {
        logger.info("Checking INN name for compounds...");
        EntityStreamPager<Compound> pager = new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(0));
        pager.start();
        
        int matches = 0, total = 0;
        // One list is reused for every page; nextPage fills it and returns false once the stream
        // is exhausted, which ends the loop.
        List<Compound> page = new ArrayList<Compound>(1000);
        while ( pager.nextPage(page) ) {
            for (Compound c : page) {
                String[] syn = c.getSynonyms();
                for (String s : syn) {
                    String url = inn.get(s.toLowerCase());
                    if (url != null) {
                        ++matches;
                        
                        ((DefaultCompound)c).setName(s);
                        c.add("URL", url);
                        compoundRegistry.update(c);
                        
                        System.out.println(c.getId()+"\t"+s+"\t"+url);
                    }
                }
            }
            // Counts compounds rather than synonyms, so the final log line reads as matching
            // synonyms out of compounds scanned.
            total += page.size();
        }

        logger.info(matches+" matches (out of "+total+" total) found!");
    }

    /**
     * Searches for each listed external id with an "xid:" query and removes every compound
     * returned; an id with no hits is skipped silently.
     */
    void removeBogus () throws Exception {
        String[] xid = {"NPC-7416609", "NPC-9121874"};
        for (String x : xid) {
            Compound[] cmpds = compoundRegistry.search
                (new EntityQuery ("xid:"+x), new Compound[0]);
            if (cmpds.length > 0) {
                logger.info("Removing "+x);
                for (Compound c : cmpds) {
                    compoundRegistry.remove(c);
                }
            }
        }
    }
    
    /**
     * Registers one hard-coded structure: the SMILES literal is parsed, its name and SD properties
     * are set, and the SD text is registered under a collection XRef. Multi-valued properties such
     * as SYNONYMS and LABELS keep one value per line, and the config maps each SD property name to
     * the compound field it fills.
     */
    void addNewStructures () throws Exception {
        MolHandler mh = new MolHandler
            ("O(C(C(C)(CO)CO)=O)[C@H]1CC[C@@H](C[C@@H]1OC)C[C@H]([C@@H]1C"
             +"C([C@@H](C)C=C(C)[C@H]([C@@H](OC)C(=O)[C@H](C[C@@H](C=CC=C"
             +"C=C(C)[C@@H](C[C@@H]2CC[C@H]([C@@](O2)(C(C(N2[C@H](C(=O)O1"
             +")CCCC2)=O)=O)O)C)OC)C)C)O)=O)C");
        Molecule mol = mh.getMolecule();
        mol.setName("UNII-624KN6GM2T");
        mol.setProperty("INDICATION", "Antineoplastic");
        mol.setProperty("PHARMACOLOGICAL_ACTION",
                        "Antineoplastic Agents\nProtein Kinase Inhibitors");
        mol.setProperty("LABELS",
                        "Orphan Designated\nAll Approved\nOrange Book\nDrugs@FDA"
                        +"\nNDC\nAll Human Approved\nUS FDA\nUS FDA Human\nHealth Canada");
        mol.setProperty("PUBCHEM_CID", "24847874");
        mol.setProperty("CAS", "162635-04-3");
        mol.setProperty("SYNONYMS", "Temsirolimus\nTorisel\nWAY-CCI 779"
                        +"\nCCI 779\nRapamycin, 42-(3-hydroxy-2-(hydroxymethyl)-2-methylpropanoate)"
                        +"\nUNII-624KN6GM2T");
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef xref = xreg.createXRef("NPC_v2", XRef.Type.Collection);
        CompoundRegistrationConfig config =
            new CompoundRegistrationConfig (xref);
        // LABELS is registered as an XRef property of type Collection, unlike the plain field
        // mappings below, so each of its lines goes through the XRef machinery rather than into a
        // text field.
        config.addXRefProperty("LABELS", XRef.Type.Collection);
        config.addProperty("PHARMACOLOGICAL_ACTION", "CompoundMOA");
        config.addProperty("INDICATION", "CompoundIndication");
        config.addProperty("PUBCHEM_CID", "CompoundCID");
        config.addProperty("CAS", "CompoundCAS");
        config.addProperty("SYNONYMS", "Synonyms");

        // Registration takes SD text, so the in-memory molecule, properties included, is
        // serialised with toFormat("sdf") first.
        compoundRegistry.register(config, mol.toFormat("sdf"));
    }

    /**
     * Registers one compound per line of a three-column tab-separated file (SMILES, CAS,
     * pipe-separated synonyms) under two collections. Each new compound is then named after its
     * first synonym found in the INN map and given that URL. setINNLookups must run beforehand, or
     * no names or URLs are assigned. Lines without exactly three columns are skipped.
     */
    void addNewINNs (String file) throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef x1 = xreg.createXRef("NPC_v2", XRef.Type.Collection);
        XRef x2 = xreg.createXRef("INN", XRef.Type.Collection);
        CompoundRegistrationConfig config =
            new CompoundRegistrationConfig (x1, x2);
        config.addProperty("CAS", "CompoundCAS");
        config.addProperty("SYNONYMS", "Synonyms");

        logger.info("processing file "+file+"...");

        BufferedReader br = new BufferedReader (new FileReader (file));
        String line;
        while ((line = br.readLine()) != null) {
            // Example line "C\tX-1\tAlpha|Beta" gives smiles "C", cas "X-1" and synonyms
            // "Alpha\nBeta", which are then looked up in the map as "alpha" and "beta".
            String[] toks = line.split("\t");
            if (toks.length != 3)
                continue;
            
            String smiles = toks[0];
            String cas = toks[1];
            // The pipe is escaped because in a regular expression a bare | is alternation and
            // would match the empty string at every position; newlines are the separator that the
            // SYNONYMS property and the later split expect.
            String syns = toks[2].replaceAll("\\|", "\n");
            
            MolHandler mh = new MolHandler (smiles);
            Molecule mol = mh.getMolecule();
            mol.setName(cas);
            mol.setProperty("CAS", cas);
            mol.setProperty("SYNONYMS", syns);
            
            // The returned entity is cast to Compound so it can be edited; registration and the
            // update below are separate registry calls, so a failing update leaves the compound
            // registered without INN data.
            Compound c = (Compound)compoundRegistry
                .register(config, mol.toFormat("sdf"));
            for (String s : syns.split("\n")) {
                String url = inn.get(s.toLowerCase());
                if (url != null) {
                    c.add("URL", url);
                    ((DefaultCompound)c).setName(s);
                    compoundRegistry.update(c);
                    logger.info(c.getId()+" => "+s+" "+url);
                    // Stops at the first matching synonym, so each new compound gets at most one
                    // URL and one INN name.
                    break;
                }
            }
        }
        br.close();
    }

    /**
     * Each row of the table holds a current name, a new name, a description and an optional URL.
     * Any XRef whose name equals the first or second column is renamed, described and updated.
     * Matching on the new name as well means XRefs already renamed by an earlier run are matched
     * again and have their description and URL rewritten. Because the row loop does not stop and
     * getName() changes after setName, a later row naming the new name would apply too.
     */
    void renameXRefs () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        String[][] renames = {
            {"NPC_v2",
             "NPC informatics",
             "NPC informatics resource:  Molecular entities approved or in clinical development.",
             "http://tripod.nih.gov/npc/"},
            {"NPC screening",
             "NPC screening",
             "NPC screening collection:  Physical substances available for HTS screening.",
             "http://tripod.nih.gov/npc/"},
            {"All Approved",
             "Approved drugs",
             "Drugs approved by regulatory agencies worldwide (US, EU, UK, Canada, Japan) including those for animal use",
             null},
            {"All Human Approved",
             "Human approved drugs",
             "Drugs approved for human use by regulatory agencies worldwide (US, EU, UK, Canada, Japan)",
             null},
            {"HTS Amendable",
             "HTS amenable drugs",
             "Substances amenable to high-throughput screening:  Soluble in aqueous media, stable at ambient temperature in DMSO, and competent to generate a pharmacological effect in an appropriate in vitro model setting.",
             null},
            {"Tariff",
             "Tariff",
             "Harmonized Tariff Schedule of the United States: Pharmaceutical products are enumerated, but regulatory status is not given.",
             "http://hotdocs.usitc.gov/docs/tata/hts/bychapter/0600PHARMAPPX.pdf"},
            {"INN",
             "INN",
             "World Health Organization International Nonproprietary Names:  Products are registered during development.",
             "http://www.who.int/medicines/publications/druginformation/innlists/en/index.html"},
            {"Structure Undefined",
             "Structure undefined",
             "Substances with no clearly defined structure, e.g., polymers, allergenic extracts and other undefined mixtures.",
             null},
            {"US FDA",
             "FDA approved",
             "Drugs approved by the US FDA including those for animal use",
             null},
            {"US FDA Human",
             "FDA human approved",
             "Drugs approved for human use by the US FDA",
             null},
            {"KEGG",
             "KEGG",
             "Compounds listed in the KEGG DRUG database (Kyoto Encyclopedia of Genes and Genomes)",
             "http://www.genome.jp/kegg/drug"},
            {"NDC",
             "FDA NDC",
             "The FDA National Drug Code Directory (NDC) lists all drugs manufactured, prepared, propagated, compounded, or processed for commercial distribution. Currently, properly listed marketed prescription drug products and insulin are published into the NDC Directory.",
             "http://www.fda.gov/cder/ndc"},
            {"Health Canada",
             "Canada",
             "Drugs approved in Canada according to Health Canada\u201a\u00c4\u00f4s (HC) Drug Products Database (Therapeutic Products Directorate)",
             "http://www.hc-sc.gc.ca/dhp-mps/prodpharma/databasdon/"},
            {"Japan",
             "Japan",
             "Drugs approved in Japan according to the Japanese Pharmacopeia, Fourteenth Edition",
             "http://jpdb.nihs.go.jp/jp14e/monographs2.html"},
            {"Drugs@FDA",
             "FDA drugs@FDA",
             "Drugs@FDA contains prescription and over-the-counter human drugs and therapeutic biologicals currently approved for sale in the U.S., and also includes discontinued drugs and new indication approvals.",
             "http://www.accessdata.fda.gov/Scripts/cder/DrugsatFDA/"},
            {"UK",
             "UK NHS",
             "Drugs approved in the United Kingdom according to the Dictionary of Medicines and Devices published by the U.K. National Health Service Information Authority (NHS)",
             "http://www.dmd.nhs.uk/"},
            {"Orange Book",
             "FDA orange book",
             "FDA Approved Drug Products (Orange Book)",
             "http://www.fda.gov/cder/ob/"},
            {"FDDAMDD",
             "FDA maximum daily dose",
             "Drugs listed in the FDA Maximum (Recommended) Daily Dose database, includes non-approved substances.",
             "http://www.epa.gov/ncct/dsstox/sdf_fdamdd.html"},
            {"DailyMed",
             "FDA DailyMed",
             "Drugs listed on the FDA's DailyMed website of product labels",
             "http://dailymed.nlm.nih.gov/dailymed/"},
            {"OTC",
             "FDA OTC",
             "FDA Office of Nonprescription Products (OTC Ingredient List)",
             "http://www.fda.gov/Cder/Offices/OTC/Ingredient_List_A-C.pdf"},
            {"ClinicalTrials.gov",
             "ClinicalTrials.gov",
             "Drugs listed at the U.S. National Institutes of Health ClinicalTrials.gov website",
             "http://clinicaltrials.gov/"},
            {"USAN",
             "USAN",
             "Drugs listed by the United States Adopted Names (USAN) registries",
             "http://www.ama-assn.org/ama/pub/about-ama/our-people/coalitions-consortiums/united-states-adopted-names-council/adopted-names.shtml"},
            {"Biologics",
             "Biologics",
             "Large proteins, peptides or nucleic acid sequences with MW >1500 Da",
             null},
            {"Inorganics",
             "Inorganics",
             "Inorganic salts, solvents, gases, and metals.",
             null},
            {"WHO",
             "WHO essential",
             "Drugs listed by the World Health Organization (WHO) Model List of Essential Medicines",
             "http://www.who.int/medicines/publications/essentialmedicines/en/"},
            {"Green Book",
             "FDA green book",
             "FDA Approved Animal Drug Products (Green Book)",
             "http://www.fda.gov/cvm/greenbook.html"},
            {"Orphan Designated",
             "EMA orphan",
             "Orphan drugs listed by the European Medicines Agency\u201a\u00c4\u00f4s Orphan medicinal products list",
             "http://www.emea.europa.eu/htms/human/orphans/opinions.htm"},
            {"EMEA Human",
             "EMA human approved",
             "Drugs centrally approved for human use in Europe according to the European Medicines Agency\u201a\u00c4\u00f4s European Public Assessment Reports for authorised medical products for human use, not comprehensive for Europe.",
             "http://www.emea.europa.eu/htms/human/epar/a.htm"},
            {"DEA",
             "US DEA",
             "Controlled substances regulated by the U.S. Drug Enforcement Administration (DEA)",
             "http://www.deadiversion.usdoj.gov/schedules/index.html"},
            {"Withdrawn",
             "Withdrawn",
             "Drugs withdrawn from the market due to unexpected adverse effects apparent after marketing authorization was granted, includes voluntary withdrawals.",
             "http://en.wikipedia.org/wiki/List_of_withdrawn_drugs"},
            {"EMEA Vet",
             "EMA veterinary approved",
             "Veterinary drugs centrally approved in Europe according to the European Medicines Agency\u201a\u00c4\u00f4s European Public Assessment Reports for authorized medical products veterinary use, not comprehensive for Europe.",
             "http://www.emea.europa.eu/htms/vet/epar/eparintro.htm"},
            {"DrugBank v3.0", "DrugBank v3.0",
             "DrugBank database version 3.0",
             "http://drugbank.ca"}
        };
        
        // Written to a fixed file in the working directory and overwritten on every run; it
        // receives the external ids of each XRef that matched a row, one per line.
        PrintStream ps = new PrintStream (new FileOutputStream ("supplier.txt"));
        EntityStreamPager<XRef> pager =
            new EntityStreamPager<XRef>(xreg.getEntities(0));
        pager.start();

        // The page size given to the list is only its initial capacity; how many XRefs a page
        // holds is up to the pager.
        List<XRef> page = new ArrayList<XRef>(100);
        while (pager.nextPage(page)) {
            for (XRef x : page) {
                for (String[] n : renames) {
                    if (n[0].equals(x.getName())
                        || n[1].equals(x.getName())) {
                        logger.info("Changing "+x.getId()+" \""+x.getName()
                                    +"\" => \""+n[1]+"\"");
                        x.setName(n[1]);
                        // set is given a one-element array, so the description becomes a single
                        // value.
                        x.set("Description", new String[]{n[2]});
                        // A null fourth column leaves any URL the XRef already has untouched.
                        if (n[3] != null)
                            x.set("URL", new String[]{n[3]});
                        xreg.update(x);
                        
                        // The XRef's own id is passed to getExtIds, so these are the ids the XRef
                        // holds under itself, printed only for XRefs that were renamed.
                        for (Object xid : x.getExtIds(x.getId())) 
                            ps.println(xid);
                    }
                }
            }
        }
        ps.close();
    }

    /**
     * Rewrites the supplier-style external ids of compounds in the "NPC informatics" collection to
     * normalised supplier names. An id of the form prefix:rest whose prefix is a key below becomes
     * name:rest. An id whose prefix is unknown is dropped but still counts as a supplier id. Ids
     * without a colon are kept once each, in their original order. Compounds with no colon-bearing
     * id are left unchanged and are not counted.
     */
    void fixSupplierInfo () throws Exception {
        // Keys are matched exactly and case-sensitively against the text before the first colon;
        // several variant spellings map to one name so that they merge. When a key is put twice,
        // the later put replaces the value.
        Map<String, String> suppliers = new TreeMap<String, String>();
        suppliers.put("InB: Hauser Pharmaceutical Services",
                      "Cedarburg Hauser Pharmaceuticals");
        suppliers.put("ACC", "American Custom Chemicals Corporation");
        suppliers.put("AKos", "AKos Consulting and Solutions GmbH");
        suppliers.put("Alfa Aesar", "Alfa Aesar");
        suppliers.put("AnalytiCon Discovery GmbH",
                      "AnalytiCon Discovery GmbH");
        suppliers.put("APAC", "APAC Pharmaceutical, LLC");
        suppliers.put("Apin", "Apin");
        suppliers.put("Apollo", "Apollo Scientific Ltd");
        suppliers.put("ART-CHEM", "ART-CHEM GmbH");
        suppliers.put("ASDI", "ASDI Inc.");
        suppliers.put("Asinex", "Asinex Ltd.");
        suppliers.put("Asinex Ltd.", "Asinex Ltd.");
        suppliers.put("ATI", "Advanced Technology & Industrial Co., Ltd");
        suppliers.put("Aurora", "Aurora Fine Chemicals");
        suppliers.put("Battelle Memorial Institute for NIEHS National Toxicology Program",
                      "National Institute of Environmental Health Sciences");
        suppliers.put("Beta Pharma", "Beta Pharma Inc");
        suppliers.put("Bidragon",
                      "NIH Center for Chemical Genomics");
        suppliers.put("Biolog",
                      "BIOLOG Life Science Institute");
        suppliers.put("BIOMOL", "BIOMOL (Enzo Life Sciences)");
        suppliers.put("Bionet",
                      "Bionet Research (Owned by Key Organics)");
        suppliers.put("BIOTREND", "BIOTREND Chemicals AG");
        suppliers.put("Bosche", "Bosche Scientific, LLC");
        suppliers.put("CarsonNewman-SPECS", "Specs");
        suppliers.put("Cayman", "Cayman Chemical");
        suppliers.put("ChemBridge", "ChemBridge Corporation");
        suppliers.put("Chem Div", "ChemDiv, Inc");
        suppliers.put("Chemdiv", "ChemDiv, Inc");
        suppliers.put("Chem Div", "ChemDiv, Inc");
        suppliers.put("Chemdiv", "ChemDiv, Inc");
        suppliers.put("Chem Div", "ChemDiv, Inc");
        suppliers.put("Chemdiv", "ChemDiv, Inc");
        suppliers.put("Chem Div", "ChemDiv, Inc");
        suppliers.put("Chemdiv", "ChemDiv, Inc");
        suppliers.put("Chem Div", "ChemDiv, Inc");
        suppliers.put("Chemdiv", "ChemDiv, Inc");
        suppliers.put("Chemical Block", "Chemical Block, Ltd.");
        suppliers.put("Chemos", "Chemos AG");
        suppliers.put("ChemPacific", "ChemPacific");
        suppliers.put("ChemPep", "ChemPep, Inc.");
        suppliers.put("ChemSampCo", "ChemSampCo, LLC");
        suppliers.put("CHESS", "NIH Center for Chemical Genomics");
        suppliers.put("CiVentiChem", "CiVentiChem");
        suppliers.put("Enamine", "Enamine");
        suppliers.put("EPA",
                      "Environmental Protection Agency");
        suppliers.put("FCHC",
                      "Florida Center for Heterocyclic Compounds");
        suppliers.put("Florida Center for Heterocyclic Compounds",
                      "Florida Center for Heterocyclic Compounds");
        suppliers.put("FLUKA", "FLUKA");
        suppliers.put("GVK", "GVK Biosciences");
        suppliers.put("Henry Schein", "Henry Schein");
        suppliers.put("HuskerChem", "HuskerChem");
        suppliers.put("INDOFINE",
                      "INDOFINE Chemical Company, Inc");
        suppliers.put("Innovapharm", "Innovapharm Ltd.");
        suppliers.put("InterBioScreen",
                      "InterBioScreen Ltd.");
        suppliers.put("Kemprotec", "Kemprotec Limited");
        suppliers.put("Key Organics Ltd.",
                      "Key Organics Ltd.");
        suppliers.put("Labotest", "Labotest");
        suppliers.put("LC Labs", "LC Laboratories");
        suppliers.put("Life Chemicals",
                      "Life Chemicals");
        suppliers.put("LKT Lab", "LKT Laboratories, Inc");
        suppliers.put("Matrix Scientific", "Matrix Scientific");
        suppliers.put("Maybridge",
                      "Maybridge");
        suppliers.put("MDD", "MDD World Molecules");
        suppliers.put("Menai", "Menai Organics");
        suppliers.put("Microsource",
                      "Microsource");
        suppliers.put("Midwest Research Institute for NIEHS National Toxicology Program",
                      "National Institute of Environmental Health Sciences");
        suppliers.put("Molecular Diversity",
                      "Molecular Diversity Preservation Intl.");
        suppliers.put("MP Biomedicals", "MP Biomedicals, LLC");
        suppliers.put("NCGCChem",
                      "NIH Center for Chemical Genomics");
        suppliers.put("NCI Chemotherapeutic Agents Repository", 
                      "National Cancer Institute");
        suppliers.put("NCI",
                      "National Cancer Institute");
        suppliers.put("NCTR",
                      "NIH Center for Chemical Genomics");
        suppliers.put("NeoSystem",
                      "NIH Center for Chemical Genomics");
        suppliers.put("NIEHS",
                      "National Institute of Environmental Health Sciences");
        suppliers.put("NIEHS/NTP", 
                      "National Institute of Environmental Health Sciences");
        suppliers.put("NIH Chemical Genomics Center (NCGC)",
                      "NIH Center for Chemical Genomics");
        suppliers.put("Oakwood", "Oakwood");
        suppliers.put("Ontario Chemicals", "Ontario Chemicals");
        suppliers.put("Peakdale", "Peakdale Molecular Ltd");
        suppliers.put("Pharmaron",
                      "NIH Center for Chemical Genomics - Custom Synthesis");
        suppliers.put("Pharmeks", "Pharmeks LTD.");
        suppliers.put("Prestwick", "Prestwick");
        suppliers.put("Prestwick Chemical, Inc.", "Prestwick");
        suppliers.put("Prestwick", "Prestwick");
        suppliers.put("REIDEL", "Sigma - RIEDEL");
        suppliers.put("RIEDEL", "Sigma - RIEDEL");
        suppliers.put("RTI",
                      "National Institute on Drug Abuse");
        suppliers.put("RTI International for NIDA DEA",
                      "National Institute on Drug Abuse");
        suppliers.put("RTI International for NIEHS National Toxicology Program",
                      "National Institute of Environmental Health Sciences");
        suppliers.put("SALOR", "Sigma - SALOR");
        suppliers.put("Scientific Exchange",
                      "Scientific Exchange");
        suppliers.put("Selleck", "Selleck");
        suppliers.put("Sequoia", "Sequoia Research Product LTD");
        suppliers.put("Sequoia Research Products Ltd.", "Sequoia Research Product LTD");
        suppliers.put("Sequoia", "Sequoia Research Product LTD");
        suppliers.put("SIGMA", "Sigma - SIGMA"); 
        suppliers.put("SigmaAldrich", "Sigma - ALDRICH");
        suppliers.put("Sigma-Aldrich", "Sigma - ALDRICH");
        suppliers.put("SigmaAldrich", "Sigma - ALDRICH");
        suppliers.put("SIGMA", "Sigma - SIGMA");
        suppliers.put("Sigma Chemical Company", "Sigma - SIGMA");
        suppliers.put("SIGMA", "Sigma - SIGMA");
        suppliers.put("Sigma DiscoveryCPR", "Sigma - SIGMA");
        suppliers.put("Sigma - DiscoveryCPR", "Sigma - SIGMA");
        suppliers.put("Specs",
                      "Specs");
        suppliers.put("TimTec", "Tim Tec, Inc");
        suppliers.put("Tocris", "Tocris Bioscience");
        suppliers.put("Tocris Cookson Ltd.", "Tocris Bioscience");
        suppliers.put("Toronto Research", "Toronto Research Chemicals");
        suppliers.put("Tripos", "Tripos"); 
        suppliers.put("Tyger", "Tyger Scientific, Inc");
        suppliers.put("USP", "United States Pharmacopeial Convention, Inc.");
        suppliers.put("Vitas-M Laboratory", "Vitas-M Laboratory Ltd.");
        suppliers.put("Vitas", "Vitas-M Laboratory Ltd.");
        suppliers.put("Waterstone", "Waterstone Technology, LLC");
        
        XRefRegistry xreg = getRegistry(XRefRegistry.class);
        // The collection is looked up by name; its id selects both the compounds paged below and
        // the id field being rewritten on each.
        XRef xref = xreg.createXRef("NPC informatics");
        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>(compoundRegistry.getEntities(xref));
        pager.start();

        int count = 0;
        List<Compound> page = new ArrayList<Compound>(1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                // A TreeSet, so the rewritten ids come out sorted, and two raw prefixes that map
                // to the same name with the same suffix collapse into one id.
                Set<String> xid = new TreeSet<String>();
                List<String> other = new ArrayList<String>();
                int nsup = 0;
                for (Object s : c.getExtIds(xref.getId())) {
                    String id = (String)s;
                    // Only the first colon splits the id, and substring(pos) keeps that colon:
                    // "ABC:12:3" with ABC mapped to "Name" becomes "Name:12:3".
                    int pos = id.indexOf(":");
                    if (pos >= 0) {
                        String prefix = id.substring(0, pos);
                        String name = suppliers.get(prefix);
                        if (name != null) {
                            name = name + id.substring(pos);
                            xid.add(name);
                        }
                        ++nsup;
                    }
                    else if (other.indexOf(id) < 0)
                        other.add(id);
                }
                
                if (nsup > 0) {
                    // When supplier ids exist but none has a known prefix, the fixed
                    // custom-synthesis label stands in, so the compound never loses all of its
                    // supplier entries.
                    if (xid.isEmpty()) 
                        xid.add("NIH Center for Chemical Genomics - Custom Synthesis");
                    
                    // The underscore-prefixed field is where this class reads a collection's
                    // external ids back (see dumpCompounds and checkCompound), so it is cleared
                    // first and the adds below rebuild the list rather than extend it.
                    c.remove("_"+xref.getId());
                    System.out.print(c.getId());
                    for (String x : other) {
                        System.out.print(" "+x);
                        c.addExtId(xref.getId(), x);
                    }
                    System.out.println();
                    // The other ids are re-added before the sorted supplier names, and each step
                    // is printed so the run can be checked against the registry.
                    for (String x : xid) {
                        System.out.println("  "+x);
                        c.addExtId(xref.getId(), x);
                    }
                    compoundRegistry.update(c);
                    System.out.println();
                    ++count;
                }
            }
        }

        logger.info("** COUNT = "+count);
    }

    /**
     * Writes a tab-separated report of compounds in the "FDA approved" collection that also belong
     * to at least one of the approval collections listed below. Each row holds the compound name,
     * the approval collection names, the primary ids of linked clinical trials, and the synonyms.
     * First every XRef is loaded into maps by id and by name; nct counts rows that have at least
     * one trial.
     */
    void dumpCompoundWithApprovalStatus (OutputStream os) throws Exception {
        Map<String, XRef> xrefs = new HashMap<String, XRef>();
        Map<String, XRef> names = new HashMap<String, XRef>();
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        EntityStreamPager<XRef> pager =
            new EntityStreamPager<XRef>(xreg.getEntities(0));
        pager.start();
        
        List<XRef> page = new ArrayList<XRef>(100);
        while (pager.nextPage(page)) {
            for (XRef x : page) { 
                xrefs.put(x.getId(), x);
                // When two XRefs share a name, the one paged last wins this map.
                names.put(x.getName(), x);
            }
        }
        
        Set<String> approval = new HashSet<String>();
        // Each of these names must match an existing XRef, because a missing one yields null from
        // names.get and getId() then throws before any output is written.
        for (String n : new String[]{"FDA drugs@FDA", 
                                     "FDA orange book", 
                                     "FDA NDC",
                                     "FDA OTC", 
                                     "FDA green book", 
                                     "EMA human approved",
                                     "EMA veterinary approved"}) {
            XRef x = names.get(n);
            approval.add(x.getId());            
        }
        
        // Autoflush is on, so each println reaches the caller's stream as it is written.
        PrintStream ps = new PrintStream (os, true);
        XRef fda = names.get("FDA approved");
        ClinicalTrialRegistry ctreg =
            getRegistry(ClinicalTrialRegistry.class);
        int nct = 0;
        ps.println("Intevention\tApproval\tClinicalTrials\tSynonyms");
        EntityStreamPager<Compound> pager1 = 
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(fda));
        pager1.start();
        
        List<Compound> page1 = new ArrayList<Compound>(1000);
        while (pager1.nextPage(page1)) {
            for (Compound c : page1) {
                List<String> status = new ArrayList<String>();
                // Approval names follow the order of the compound's own XRef list, so column order
                // can differ from one compound to the next.
                for (String x : c.getXRefs()) 
                    if (approval.contains(x))          
                        status.add(xrefs.get(x).getName());

                if (!status.isEmpty()) {
                    String name = c.getName();
                    String[] syns = c.getSynonyms();
                    // A compound without a name is listed under its first synonym.
                    if (name == null && syns.length > 0)
                        name = syns[0];
                    
                    ps.print("\""+name+"\"\t");
                    Iterator<String> iter = status.iterator();
                    // next() cannot fail here, because status was checked to be non-empty.
                    ps.print("\""+iter.next()+"\"");
                    while (iter.hasNext()) 
                        ps.print(",\""+iter.next()+"\"");

                    // Trial links are stored on the compound registry as target links of type
                    // ClinicalTrial; the ids are then resolved into entities through the trial
                    // registry.
                    String[] links =
                        compoundRegistry.getTargetLinks
                        (ClinicalTrial.class, c.getId());
                    ClinicalTrial[] cts =
                        ctreg.getEntities(new ClinicalTrial[0], links);
                    ps.print("\t");
                    for (int i = 0; i < cts.length; ++i) {
                        ps.print(cts[i].getCtPrimaryId());
                        if (i+1 < cts.length)
                            ps.print(",");
                    }
                    if (cts.length > 0)
                        ++nct;

                    ps.print("\t");
                    for (int i = 0; i < syns.length; ++i) {
                        // Only the first synonym can be skipped, and only when it equals the name
                        // already printed. For name "A" and synonyms ["A","B"] the column is "B";
                        // for name "C" it is "A","B".
                        if (i != 0 || !name.equals(syns[i])) {
                            ps.print("\""+syns[i]+"\"");
                            if (i+1 < syns.length)
                                ps.print(",");
                        }
                    }
                    ps.println();
                }
            }
        }
        
        System.err.println(nct+" clinical trials!");
    }

    /**
     * Running totals that checkCompound increments for each compound flagged with a valence error
     * or a non-zero net charge; they are never reset, so calling checkCompounds twice adds the
     * second run onto the first.
     */
    int valenceErr = 0;
    int chargeErr = 0;
    int stereoErr = 0;
    int undefStereoErr = 0;
    
    static {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Checks the standardized structure of every compound with checkCompound and writes the
     * flagged ones as SD records to the given stream. It logs the number of flagged compounds and
     * the counter fields, and the counters include totals from any earlier call.
     */
    void checkCompounds (OutputStream os) throws Exception {
        PrintStream ps = new PrintStream (os, true);
        EntityStreamPager<Compound> pager = 
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(0));
        pager.start();
        
        int err = 0;
        List<Compound> page = new ArrayList<Compound>(1000);
        while ( pager.nextPage(page) ) {
            for (Compound c : page)
                if (!checkCompound (ps, c))
                    ++err;
        }
        
        logger.info("Total number of bogus compounds: "+err);
        logger.info("Number of valence error: "+valenceErr);
        logger.info("Number of unbalanced charges: "+chargeErr);
        logger.info("Number of undefined stereocenters: "+stereoErr);        
        logger.info("Number of no stereocenters: "+undefStereoErr);
    }

    /**
     * Parses the compound's CompoundStandardized structure and flags it when the valence check
     * fails or the atomic charges do not sum to zero. A flagged compound is printed as an SD
     * record carrying its synonyms, its underscore-field identifiers and a newline-separated
     * reason list. Returns true for a clean compound or one without a standardized structure. An
     * exception is printed and the flag as set so far is returned, so a compound that fails before
     * any check passes as clean.
     */
    boolean checkCompound (PrintStream ps, Compound c) {
        boolean bogus = false;        
        try {
            String molstr = (String)c.get("CompoundStandardized");
            if (molstr != null) {
                MolHandler mh = new MolHandler (molstr);
                Molecule mol = mh.getMolecule();
                String[] syn = c.getSynonyms();
                // Requires at least one synonym; an empty array throws here, and the catch below
                // then reports the compound as clean.
                mol.setName(syn[0]);
                
                // Structures with no 2D coordinates get a 2D layout computed first.
                if (mol.getDim() < 2) 
                    mol.clean(2, null);

                String wtf = "";
                int ch = 0, stereocenters = 0, def = 0;
                MolAtom[] atoms = mol.getAtomArray();
                for (int i = 0; i < atoms.length; ++i) {
                    int parity = mol.getParity(i);
                    // Only atoms with a non-zero parity count as stereocentres; the parity is
                    // tested against a masked part of the atom flags, and def counts those that
                    // pass.
                    if (parity != 0) {
                        int f = atoms[i].getFlags() 
                            & 0x70;
                        if ((f & parity) != 0)
                            ++def;
                        ++stereocenters;
                    }
                    // Charges are summed over all atoms, so +1 and -1 on different atoms balance
                    // to zero and pass, while a lone +1 is flagged.
                    ch += atoms[i].getCharge();
                }
                
                mol.valenceCheck();
                if (mol.hasValenceError()) {
                    bogus = true;
                    // Reasons are newline-joined, so a compound failing both checks gets "Valence
                    // error\nUnbalanced charges".
                    wtf += "Valence error";
                    ++valenceErr;
                }
                
                if (ch != 0) {
                    bogus = true;
                    if (wtf.length() > 0)
                        wtf += "\n";
                    wtf += "Unbalanced charges";
                    ++chargeErr;
                }
                
                if (bogus) {
                    StringBuilder sb = new StringBuilder ();
                    sb.append(syn[0]);
                    for (int i = 1; i < syn.length; ++i)
                        sb.append("\n"+syn[i]);
                    mol.setProperty("SYNONYM", sb.toString());
                    
                    sb = new StringBuilder ();
                    boolean ncgc = false;
                    for (String f : c.fields()) {
                        // Fields whose name starts with an underscore hold the external ids under
                        // each collection; all their values go, one per line, into the IDENTIFIERS
                        // property.
                        if (f.charAt(0) == '_') {
                            for (String v : c.get(f, new String[0])) {
                                if (sb.length() > 0)
                                    sb.append("\n");
                                if (!ncgc && v.startsWith("NCGC"))
                                    ncgc = true;
                                sb.append(v);
                            }
                        }
                    }
                    if (sb.length() > 0)
                        mol.setProperty("IDENTIFIERS", sb.toString());
                    
                    if (wtf.length() > 0)
                        mol.setProperty("WTF", wtf);
                    
                    ps.print(mol.toFormat("sdf"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return !bogus;
    }

    /**
     * For each molecule in the input file, searches the registry by the molecule's name and
     * compares structures with the hits. Hits whose stored hash key passes the position test below
     * are compared by SMILES, and at the first mismatch the input and the registry structure are
     * both written as SD records and the search for that molecule stops. Molecules that are empty
     * or have more than 200 atoms are skipped.
     */
    void bulkINNSearch (OutputStream os, String file) throws Exception {
        MolImporter mi = new MolImporter (file);
        mi.setGrabbingEnabled(true);
        PrintStream ps = new PrintStream (os, true);
        MolStandardizer mstd = new MolStandardizer ();
        MolHandler mh = new MolHandler ();
        Molecule mol = new Molecule (); 
        // One Molecule object is reused for every read, so each record overwrites the last,
        // including the changes standardisation made to it.
        while (true) { 
            try {
                if (!mi.read(mol))                       
                    break;                   
            }
            catch (Exception ex) {
                // A record that fails to parse is skipped and reading resumes with the next one.
                continue;
            }

            if (!mol.isEmpty() && mol.getAtomCount() <= 200) {
                String name = mol.getName();
                // A bracketed suffix is cut off the search name, so "Foo [bar]" searches "Foo"; a
                // name that starts with '[' is kept whole because pos must be positive.
                int pos = name.indexOf('[');
                if (pos > 0)
                    name = name.substring(0, pos).trim();
                
                String[] hkeys = null;                    
                try {
                    // The clone keeps the structure as read, because mol is standardized in place
                    // below and the clone is what gets printed.
                    Molecule mol0 = mol.cloneMolecule();
                    String smi0 = "";
                    EntityStreamPager<Compound> pager =
                        new EntityStreamPager<Compound> 
                        (compoundRegistry.search
                         (new EntityQuery (name)));
                    pager.start();
                    List<Compound> page = new ArrayList<Compound>(1000);
                    SEARCH:
                    while ( pager.nextPage(page) ) {
                        // Standardisation and hashing run once per molecule, and only when the
                        // name search returns at least one page.
                        if (hkeys == null) {
                            mstd.standardize(mol);
                            
                            smi0 = mol.toFormat("smiles:q");
                            hkeys = MolStandardizer.hashKeyArray(mol);
                            mol0.setProperty("HashKey", hkeys[0]
                                             +hkeys[1]+hkeys[2]);
                        }
                        for (Compound c : page) {
                            for (String h : 
                                     c.get("CompoundHashKey", new String[0])) {
                                // A stored key passes only when the input's second key occurs at
                                // index 6 or later and the third key does not occur at index 12 or
                                // later; every other key is skipped without parsing.
                                if (h.indexOf(hkeys[2]) >= 12 
                                    || h.indexOf(hkeys[1]) < 6) 
                                    continue;

                                mh.setMolecule
                                    ((String)c.get("CompoundStandardized"));
                                Molecule m = mh.getMolecule();
                                m.setProperty("HashKey", h);
                                String smi1 = m.toFormat("smiles:q");
                                // Both sides use the same SMILES format, so equal strings mean the
                                // same structure and nothing is written; the labelled break leaves
                                // both loops at the first difference.
                                if (!smi0.equals(smi1)) {
                                    ps.print(mol0.toFormat("sdf"));
                                    ps.print(m.toFormat("sdf"));
                                    break SEARCH;
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure for one molecule is logged with its search name, and the loop goes
                    // on to the next record.
                    logger.log(Level.SEVERE, "** Skipping "+name, ex);
                }
            }
        }
        mi.close();
    }

    /**
     * Reads the file as pairs of records. The first record of a pair is attached, as molfile text,
     * to the compound whose id is the name of the second record. Pairs whose second record has
     * three atoms or fewer are skipped. Once the file is read, every touched compound joins the
     * "NPC curated" collection and is updated. A missing compound record stops the whole process.
     */
    void loadChemIDPlus (String file) throws Exception {
        Map<String, Compound> compounds = new HashMap<String, Compound>();
        
        MolImporter mi = new MolImporter (file);
        try {
        for (;;) {
            Molecule mol = mi.read();
            if (mol == null)
                break;
            
            Molecule ref = mi.read();
            // The atom-count threshold is applied to the second record of the pair, not to the
            // structure that gets stored.
            if (ref.getAtomCount() > 3) {
                Compound c = compounds.get(ref.getName());
                if (c == null) {
                    Compound[] cmpds = compoundRegistry.getEntities
                        (new Compound[0],
                         new String[]{ref.getName()});
                    if (cmpds.length == 0) {
                        logger.log(Level.SEVERE,
                                   "** fatal error: Can't find compound record "
                                   +ref.getName());
                        // Exits the JVM rather than throwing, so compounds edited in memory before
                        // this point are never written back.
                        System.exit(1);
                    }
                    
                    c = cmpds[0];
                    compounds.put(c.getId(), c);
                }
                
                // add appends, so two pairs naming the same compound leave two CompoundChemIDPlus
                // values on it.
                c.add("CompoundChemIDPlus", mol.toFormat("mol"));
            }
        }
        }
        finally {
            mi.close();
        }
        logger.info("Now updating "+compounds.size()+" compounds...");
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef xref = xreg.createXRef("NPC curated", XRef.Type.Collection);
        for (Compound c : compounds.values()) {
            c.addXRef(xref.getId());
            compoundRegistry.update(c);
        }
    }

    /**
     * Matches each record of an SD file (CAS_REG_NO, SYNONYMS and ID properties) to registry
     * compounds by standardized hash key, trying the third key first and the second key only when
     * the third finds nothing. Unmatched records are written to a fixed SD file for later
     * addition. Matched records get a MATCH property and a short name and are attached to every
     * matching compound as CompoundTwilight. Records whose key differs from that of the first
     * match's display structure are printed to standard output next to it.
     */
    void loadTwilight (String file) throws Exception {
        MolStandardizer mstd = new MolStandardizer ();
        MolHandler mh = new MolHandler ();
        Map<String, Compound> matches = new HashMap<String, Compound>();
        Set<String> curate = new HashSet<String>();
        PrintStream out = new PrintStream
            (new FileOutputStream
             ("tudor_drugs_to_be_added.sdf"));
        MolImporter mi = new MolImporter (file);
        Molecule mol = new Molecule ();
        while (mi.read(mol)) {
            String cas = (String)mol.getProperty("CAS_REG_NO");
            // A record without a SYNONYMS property throws here and aborts the run before any
            // compound is updated, since the updates happen only after the loop.
            String[] syns = mol.getProperty("SYNONYMS").split("\n");
            String id = mol.getProperty("ID");
            Compound[] cmpds = null;
            String matchBy = null;
            // Hashing runs on a standardized clone, so mol keeps its original form for output and
            // for the later hash comparison.
            Molecule m = mol.cloneMolecule();
            mstd.standardize(m);
            String hkeys[] = MolStandardizer.hashKeyArray(m);
            cmpds = compoundRegistry.search
                (new EntityQuery ("hash3:"+hkeys[2]), 
                 new Compound[0]);
            if (cmpds.length == 0) {   
                cmpds = compoundRegistry.search
                (new EntityQuery ("hash2:"+hkeys[1]), 
                 new Compound[0]);
                if (cmpds.length != 0)
                    matchBy = "hash2:"+hkeys[1];
            }
            else 
                matchBy = "hash3:"+hkeys[2];
            
            // The printed key joins the three parts with dashes, unlike the undelimited
            // concatenation stored in CompoundHashKey and tested below.
            mol.setProperty("HashKey", hkeys[0]+"-"+hkeys[1]+"-"+hkeys[2]);
            
            if (matchBy == null) {                
                out.print(mol.toFormat("sdf"));
            }
            else {
                mol.setName(null);
                mol.setProperty("MATCH", matchBy);
                for (String s : syns) {
                    // Picks the first synonym that splits into one token on runs of non-word
                    // characters, digits and whitespace. "Foo" qualifies; "Foo bar" gives two
                    // tokens; "Foo-12" gives just "Foo" because trailing empty tokens are dropped;
                    // "-foo" gives an empty first token plus "foo" and is rejected.
                    String[] toks = s.split("[\\W\\d\\s]+");
                    if (toks.length <= 1) {
                        mol.setName(s);
                        break;
                    }
                }

                // When no synonym is a single token, the first synonym is used as the name.
                if (mol.getName() == null || mol.getName().length() == 0)
                    mol.setName(syns[0]);
                
                MolStandardizer.canonicalSMILES(m);
                
                for (Compound c : cmpds) {
                    // A compound is marked for curation when its stored keys lack the full key of
                    // the record, or when they contain it but the unstandardized record hashes to
                    // a different second key.
                    if (c.contains("CompoundHashKey", hkeys[0]+hkeys[1]+hkeys[2])) {  
                        String[] hks = MolStandardizer.hashKeyArray(mol);
                        if (!hks[1].equals(hkeys[1])) {
                            curate.add(c.getId());
                        }
                    }
                    else {
                        curate.add(c.getId());
                    }

                    Compound cmpd = matches.get(c.getId());
                    // The first time a compound is matched in this run, its old CompoundTwilight
                    // values are cleared, so a rerun replaces them, while several records matching
                    // the same compound in one run accumulate.
                    if (cmpd == null) {
                        matches.put(c.getId(), 
                                    cmpd = c);
                        cmpd.remove("CompoundTwilight");
                    }
                    cmpd.add("CompoundTwilight", mol.toFormat("sdf"));
                }

                // Only the first matched compound is used for the display check; when it has no
                // display structure, nothing is compared.
                String disp = (String)cmpds[0].get("CompoundDisplay");
                if (disp == null) 
                    disp = (String)cmpds[0].get("CompoundStandardized");
                else {
                    m = new Molecule ();
                    mh.setMolecule(disp);
                    m = mh.getMolecule();
                    String iid = (String)m.getProperty("ID");
                    // A display structure that already carries this record's ID is treated as
                    // coming from the record, and the record is not compared.
                    if (iid != null && iid.equals(id))
                        continue;
                    
                    // Properties are cleared before the display structure is printed, so the
                    // output carries only the name, ID and HashKey set below.
                    m.clearProperties();
                    Molecule m2 = m.cloneMolecule();
                    mstd.standardize(m2);
                    String[] hk = MolStandardizer.hashKeyArray(m2);
                    if (!hk[2].equals(hkeys[2])) {
                        System.out.print(mol.toFormat("sdf"));
                        m.setName(cmpds[0].getName());
                        m.setProperty("ID", cmpds[0].getId());
                        m.setProperty("HashKey", hk[0]+"-"+hk[1]+"-"+hk[2]);
                        System.out.print(m.toFormat("sdf"));
                    }
                }
            }
        }
        
        out.close();
        mi.close();
        // Registry writes are deferred until the whole file is read, with one update per matched
        // compound however many records matched it.
        for (Compound c : matches.values())
            compoundRegistry.update(c);
        logger.info(matches.size()+" compounds matched!");
    }
    
    void chemIDPlusDiff () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef diff = xreg.createXRef("ChemIDPlus diffs",
                                    XRef.Type.Collection);
        // The diffs collection is updated right after it is fetched by name, before any compound
        // is added to it.
        xreg.update(diff);

        XRef todo = xreg.createXRef
            ("NPC curated--TODO", XRef.Type.Collection);
        XRef curated = xreg.createXRef
            ("NPC curated", XRef.Type.Collection);
        XRef dup = xreg.createXRef
            ("NPC curated--Dup names", XRef.Type.Collection);
        Set<String> dupNames = new HashSet<String>();
        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(curated));
        pager.start();
        
        List<Compound> page = new ArrayList<Compound>(1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                if (c.cardinality("Curation") == 0)
                    c.addXRef(todo.getId());
                else {
                    String disp = (String)c.get("CompoundDisplay");
                    String chem = (String)c.get("CompoundChemIDPlus");
                    
                    if (isDifferent (c, disp, chem)) {
                        c.addXRef(diff.getId());
                    }
                    c.remove("XRef", todo.getId());
                }
                
                // Only repeats are marked: for names A, B, A in stream order, just the third
                // compound joins the collection. The name is recorded after the check, so a
                // compound is never compared with itself.
                if (dupNames.contains(c.getName())) 
                    c.addXRef(dup.getId());
                compoundRegistry.update(c);
                
                dupNames.add(c.getName());
            }
        }
    }
    
    /**
     * Classifies the approved compounds in the "NPC curated--Twilight" collection by how their
     * first stored CompoundTwilight record compares with the registry structure. The codes are S
     * for a third-key match, D for a different SMILES (both structures written to an SD file), M
     * for the same SMILES with different coordinates, and U for the same layout with no matching
     * old display in the curation records. Each compound is printed as one CSV row, and the counts
     * are logged.
     */
    void twilightDiff () throws Exception {
        XRef xref;
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        xref = xreg.createXRef
            ("NPC curated--Twilight", XRef.Type.Collection);
        XRef drug = xreg.createXRef
            ("Approved drugs", XRef.Type.Collection);
        CurationRegistry curreg = getRegistry (CurationRegistry.class);
        
        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>(compoundRegistry.getEntities(xref));
        pager.start();
        
        int same = 0, total = 0, use = 0, diff = 0, ldif = 0;
        PrintStream sd = new PrintStream (new FileOutputStream ("wombat_diff.sdf"));
        System.out.println("WB,NPC,CODE,NAME,WB_CANSMI,NPC_CANSMI");
        MolHandler mh = new MolHandler ();
        MolStandardizer mstd = new MolStandardizer ();
        List<Compound> page = new ArrayList<Compound> (1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                if (c.contains("XRef", drug.getId())) {
                    try {
                        String[] s = c.get("CompoundTwilight", new String[0]);
                        if (s.length > 0) {
                            mh.setMolecule(s[0]);
                            Molecule m = mh.getMolecule();
                            // loadTwilight sets MATCH on every record it stores, so here it holds
                            // either hash3:… or hash2:…; a record without it throws, and the catch
                            // below logs the compound and moves on.
                            String match = (String)m.getProperty("MATCH");
                            String id = (String)m.getProperty("ID");
                            String skey = (String)m.getProperty("HashKey");
                            String smi1 = m.toFormat("smiles:u-H");
                            String smi2 = "";
                            char code = 'X';
                            if (match.startsWith("hash3")) {
                                ++same;
                                code = 'S';
                            }
                            else {
                                // The display structure is preferred, and the standardized one is
                                // used when the display is absent.
                                String d = (String)c.get("CompoundDisplay");
                                if (d == null)
                                    d = (String)c.get("CompoundStandardized");
                                mh.setMolecule(d);                                
                                Molecule m2 = mh.getMolecule();
                                smi2= m2.toFormat("smiles:u-H");
                                if (smi1.equals(smi2)) {
                                    boolean b = true;
                                    // Coordinates are compared exactly and by atom index, so
                                    // identical SMILES with even one atom moved counts as a layout
                                    // difference (code M).
                                    for (int i = 0; i < m.getAtomCount() && b; ++i) {
                                        double x = m.getAtom(i).getX()-m2.getAtom(i).getX();
                                        double y = m.getAtom(i).getY()-m2.getAtom(i).getY();
                                        if (x != 0.0 ||  y != 0.0)
                                            b = false;
                                    }
                                    if (!b) {
                                        code = 'M';
                                        ++ldif;
                                    }
                                    else {
                                        // check curation records...
                                        Curation[] curs = curreg.getEntities
                                            (new Curation[0], c.getCurations());
                                        boolean hasCmpd = false;
                                        // When several curation entries changed CompoundDisplay,
                                        // the old value of the last one decides whether the
                                        // twilight record matches a layout the curators replaced.
                                        for (Curation cur : curs) {
                                            for (Curation.Entry e : cur.getEntries()) {
                                                if (e.getName().equals("CompoundDisplay")) {
                                                    mh.setMolecule((String)e.getOldValue());
                                                    smi2 = mh.getMolecule().toFormat("smiles:u-H");
                                                    hasCmpd = true;
                                                }
                                            }
                                        }
                                        if (hasCmpd && smi1.equals(smi2)) {
                                            ++ldif;
                                            code = 'M';
                                        }
                                        else {
                                            ++use;
                                            code = 'U';
                                        }
                                    }   
                                }
                                else {
                                    ++diff;
                                    sd.print(s[0]);
                                    m2.setName(c.getName());
                                    m2.setProperty("ID", c.getId());
                                    sd.print(m2.toFormat("sdf"));
                                    code = 'D';
                                }
                            }
                            ++total;
                            // Columns follow the header printed above; the name is quoted and both
                            // SMILES are not, and the second SMILES is empty for code S.
                            System.out.println(id+","+c.getId()+","+code+",\""+c.getName()+"\","+smi1+","+smi2);
                        }
                    }
                    catch (Exception ex) { 
                        logger.log(Level.SEVERE, "Bad compound: "+c.getId());
                        ex.printStackTrace();
                    }
                }
            }
        }
        sd.close();
        logger.info("same="+same+" use="+use+" layout="+ldif+" diff="+diff+" total="+total);
    }

    /**
     * Returns false when both strings are the same reference (both null included) or are equal
     * text, and true when only one is null. Otherwise both structures are standardized and their
     * hash keys compared; when they differ, both keys are recorded on the compound as
     * CompoundChemIDPlusDiff and true is returned. A parse or standardisation failure is logged
     * and returns false. The added field is saved only when the caller updates the compound.
     */
    boolean isDifferent (Compound c, String disp, String chem) {
        if (disp == chem) 
            return false;

        if (disp == null || chem == null)
            return true;

        if (disp.equals(chem)) 
            return false;

        MolStandardizer mstd = new MolStandardizer();
        try {
            MolHandler mh = new MolHandler (disp);
            Molecule mol = mh.getMolecule();
            mstd.standardize(mol);
            mh.setMolecule(chem);
            Molecule ref = mh.getMolecule();
            mstd.standardize(ref);
            
            String molkey = MolStandardizer.hashKey(mol);
            String refkey = MolStandardizer.hashKey(ref);
            
            if (molkey.equals(refkey))
                return false;

            c.add("CompoundChemIDPlusDiff",
                  new String[]{"Display:"+molkey, "ChemIDPlus:"+refkey});

            return true;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "can't compare structures", ex);
        }

        return false;
    }

    /**
     * Splits the "NPC curated" compounds into FDA human-approved ones, which join "NPC
     * curated--FDA", and the rest, which are dealt round-robin into three numbered sets. Every
     * compound is collected in memory before any update, so the collections added here cannot
     * change the stream being paged.
     */
    void partition () throws Exception {
        XRef xref;
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        xref = xreg.createXRef("NPC curated", XRef.Type.Collection);
        XRef drugXRef = xreg.createXRef("FDA human approved", XRef.Type.Collection);

        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(xref));
        pager.start();
        
        List<Compound> approved = new ArrayList<Compound>();
        List<Compound> others = new ArrayList<Compound>();
        List<Compound> page = new ArrayList<Compound>(1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                if (c.contains("XRef", drugXRef.getId())) 
                    approved.add(c);
                else
                    others.add(c);
            }
        }
        
        logger.info(approved.size()+" curated approved!");
        xref = xreg.createXRef
            ("NPC curated--FDA", XRef.Type.Collection);
        for (Compound c : approved) {
            c.addXRef(xref.getId());
            compoundRegistry.update(c);
        }

        logger.info(others.size()+" curated other!");

        XRef[] parts = new XRef[3];
        for (int i = 0; i < parts.length; ++i)
            parts[i] = xreg.createXRef
                ("NPC curated--set "+(i+1), XRef.Type.Collection);

        // The set depends on the compound's position in stream order: indices 0, 1, 2 and 3 go to
        // sets 1, 2, 3 and 1 again.
        for (int i = 0; i < others.size(); ++i) {
            xref = parts[i % parts.length];
            Compound c = others.get(i);
            c.addXRef(xref.getId());
            compoundRegistry.update(c);
        }
    }

    /**
     * Renames the collection found under its old name and replaces its description with a single
     * value in one update.
     */
    void renameCurationXRefs () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef curation = xreg.createXRef
            ("NPC curation", XRef.Type.Collection);
        curation.setName("Community curation");
        curation.set("Description", new String[]{"Entities that have been manually curated by the community"});
        xreg.update(curation);                                
    }

    void fixCompounds () throws Exception {
        // Looks up compounds by the entity id in the literal and replaces their CAS field with a
        // single fixed value; removing first keeps the field from holding both the old and new
        // value.
        Compound[] cmpds = compoundRegistry.getEntities
            (new Compound[0], new String[]{"VYE"});
        for (Compound c : cmpds) {
            System.out.println(c);
            System.out.println("--");
            c.remove("CompoundCAS");
            c.add("CompoundCAS", "914462-92-3");
            compoundRegistry.update(c);
        }
    }

    /**
     * For each compound in the "Community curation" collection that has both a display structure
     * and a hash key, hashes each fragment of the display structure and checks the fragment keys
     * against the stored key. When no fragment's third key sits at index 12 or later, the stored
     * keys are replaced with one concatenated key per fragment. When neither the third nor the
     * second key test passes for any fragment, the id is printed with "##" if some fragment's
     * first key still occurs and "**" otherwise.
     */
    void checkCuratedStructures () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef xref = xreg.createXRef("Community curation",
                                    XRef.Type.Collection);
        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(xref));
        pager.start();
        MolHandler mh = new MolHandler ();

        List<Compound> page = new ArrayList<Compound>(1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                String struc = (String)c.get("CompoundDisplay");
                String hkey = (String)c.get("CompoundHashKey");
                if (struc == null || hkey == null) {
                    // A compound with a display structure but no hash key is only reported;
                    // nothing is computed or stored for it.
                    if (struc != null)
                        System.out.println(c.getId()+" structure added!");
                }
                else {
                    mh.setMolecule(struc);
                    Molecule mol = mh.getMolecule();
                    List<String[]> hash = new ArrayList<String[]>();
                    int m0 = 0, m1 = 0, m2 = 0;
                    for (Molecule m : mol.convertToFrags()) {
                        String[] keys = MolStandardizer.hashKeyArray(m);
                        // The tests are tried in order, so each fragment adds to at most one
                        // counter, the strongest it passes.
                        if (hkey.indexOf(keys[2]) >= 12)
                            ++m0;
                        else if (hkey.indexOf(keys[1]) >= 6)
                            ++m1;
                        else if (hkey.indexOf(keys[0]) >= 0)
                            ++m2;
                        hash.add(keys);
                    }
                    
                    if (m0+m1==0)
                        System.out.println
                            (c.getId()+" "+(m2 > 0 ? "##" : "**"));
                    
                    if (m0 == 0) {
                        c.remove("CompoundHashKey");
                        for (String[] keys : hash) 
                            c.add("CompoundHashKey", keys[0]+keys[1]+keys[2]);
                        logger.info("Updating compound "+c.getId()+" with new hash keys");
                        compoundRegistry.update(c);
                    }
                }
            }
        }
    }

    /**
     * Prints every compound to standard output as an SD record. The record has the compound's
     * structure, or an empty molecule when none is available, plus newline-joined properties for
     * synonyms, CAS, PubChem CID, URL, dataset names, identifiers and target accessions. All XRefs
     * are loaded into an id map first, so dataset names can be resolved without a registry call
     * per compound.
     */
    void dumpCompounds () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        Map<String, XRef> xrefs = new HashMap<String, XRef>();

        EntityStreamPager<XRef> pager =
            new EntityStreamPager<XRef>(xreg.getEntities(0));
        pager.start();

        List<XRef> page = new ArrayList<XRef>(1000);
        while (pager.nextPage(page)) {
            for (XRef x : page)
                xrefs.put(x.getId(), x);
        }
        
        TargetRegistry tarreg =
            getRegistry (TargetRegistry.class);
        EntityStreamPager<Compound> pager1 = 
            new EntityStreamPager<Compound>
            (compoundRegistry.getEntities(0));
        pager1.start();
        
        List<Compound> page1 = new ArrayList<Compound>(1000);
        while ( pager1.nextPage(page1) ) {
            for (Compound c : page1) {
                // Called before getExtObj, whose result is then used as a Molecule; when it yields
                // null, an empty molecule still carries all the properties.
                EntityUtils.instrument(c);
                Molecule mol = (Molecule)c.getExtObj();
                if (mol == null)
                    mol = new Molecule ();
                mol.setName(c.getName());
                mol.setProperty("SYNONYMS", toString
                                (c.get("Synonyms", new String[0])));
                mol.setProperty("CAS", toString
                                (c.get("CompoundCAS", new String[0])));
                mol.setProperty("PUBCHEM_CID", toString
                                (c.get("CompoundCID", new String[0])));
                mol.setProperty("URL", toString
                                (c.get("URL", new String[0])));
                String[] xfs = c.get("XRef", new String[0]);
                StringBuilder sb = new StringBuilder ();
                for (String x : xfs) {
                    XRef xf = xrefs.get(x);
                    if (xf != null) {
                        String n = xf.getName();
                        // Internal curation and ChemIDPlus marker collections are left out of
                        // DATASET; ids that are not in the XRef map are skipped silently.
                        if (!n.startsWith("NPC curated")
                            && !n.startsWith("ChemIDPlus")) {
                            if (sb.length() > 0)
                                sb.append("\n");
                            sb.append(n);
                        }
                    }
                }
                mol.setProperty("DATASET", sb.toString());
                mol.setProperty("ID", c.getId());
    
                // The ids from all of the compound's collections are trimmed, blanks are dropped,
                // and the rest are merged into one sorted set, so the same id under two
                // collections appears once.
                Set<String> ids = new TreeSet<String>();
                for (String x : c.getXRefs()) {
                    for (String s : c.get("_"+x, new String[0])) {
                        s = s.trim();
                        if (s.length() > 0)
                            ids.add(s);
                    }
                }
                mol.setProperty("IDENTIFIERS",
                                toString(ids.toArray(new String[0])));
                
                String[] tids = compoundRegistry.getTargetLinks
                    (Target.class, c.getId());
                // Target registry lookups happen only for compounds that have target links, and
                // TARGETS is written only when those targets have at least one accession.
                if (tids.length > 0) {
                    Target[] targets = tarreg.getEntities
                        (new Target[0], tids);
                    Set<String> acc = new TreeSet<String>();
                    for (Target t : targets) 
                        for (String a : t.getAccessions())
                            acc.add(a);
                    if (!acc.isEmpty()) 
                        mol.setProperty
                            ("TARGETS", toString
                             (acc.toArray(new String[0])));
                }                        
                
                System.out.print(mol.toFormat("sdf"));
            }
        }
    }
    
    /**
     * Joins the values with newlines, the multi-value separator used in the SD properties here:
     * {"a","b"} gives "a\nb" and an empty array gives "". A call with no arguments resolves to
     * Object's toString(), not to this method.
     */
    String toString (String... str) {
        StringBuilder sb = new StringBuilder ();
        if (str.length > 0) {
            sb.append(str[0]);
            for (int i = 1; i < str.length; ++i) 
                sb.append("\n"+str[i]);
        }
        return sb.toString();
    }

    /**
     * Cuts at the first hyphen when it is not the first character: "S1-02-A" gives "S1", while
     * "-5" and "S1" come back unchanged.
     */
    static String stripBatch (String s) {
        int pos = s.indexOf('-');
        if (pos > 0)
            return s.substring(0, pos);
        return s;
    }

    /**
     * For each grade-A row of a CSV file, finds the sample's sibling samples in the given
     * database, strips batch suffixes, and takes the first of those ids that matches exactly one
     * compound by xid. If a PNG for the sample exists under the local spectra directory, the
     * compound joins the "QC spectra" collection and gets a spectra URL. db must be a JDBC URL;
     * the reader, statement and connection are closed in finally even when a row fails.
     */
    void loadSpectra (String db, String file)
        throws Exception {
        if (db == null)
            throw new IllegalArgumentException ("No db url specified!");
        
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef xref = xreg.createXRef("QC spectra",
                                    XRef.Type.Collection);
        xref.set("Description",
                 new String[]{"Compounds with QC LC/MS spectra"});
        xreg.update(xref);

        Connection con = DriverManager.getConnection(db);
        PreparedStatement pstm = null;
        BufferedReader br = null;
        int count = 0;
        try {
        // Returns every sample id that shares hash_key1 with the given sample, the given sample
        // included.
        pstm = con.prepareStatement
            ("select sample_id from ncgc_sample where hash_key1 in"
             +"(select hash_key1 from ncgc_sample where sample_id = ?)"
             +"order by sample_id");

        br = new BufferedReader (new FileReader (new File (file)));
        // The first line is read and discarded as a header.
        String line = br.readLine(); 
        while ((line = br.readLine()) != null) {
            String[] toks = line.split(",");
            // Column 4 holds the sample id and column 7 the grade; a row with fewer than seven
            // fields throws and ends the run. The id is cut at its first dot, so "S1-02.3" becomes
            // "S1-02".
            String sampleId = toks[3];
            int pos = sampleId.indexOf('.');
            if (pos > 0)
                sampleId = sampleId.substring(0, pos);
            String grade = toks[6];
            if (grade.equals("A")) {
                Set<String> samples = new HashSet<String>();
                // A HashSet holds the given sample and its siblings with batch suffixes stripped,
                // so duplicates collapse; its iteration order decides which id is tried first.
                samples.add(stripBatch(sampleId));
                pstm.setString(1, sampleId);
                ResultSet rset = pstm.executeQuery();
                while (rset.next()) {
                    String s = rset.getString(1);
                    String s1 = stripBatch(s);
                    samples.add(s1);
                }
                rset.close();
                
                for (String s1 : samples) { 
                    Compound[] cmpds = compoundRegistry.search
                        (new EntityQuery ("xid:"+s1), new Compound[0]);
                    // Ids matching no compound or several are passed over; the first id with a
                    // single match ends the search, whether or not its image file exists.
                    if (cmpds.length == 1) {
                        System.out.println
                            (s1+"..."+cmpds.length+" => "+sampleId);
                        // The image name and URL use the sample id from the file with its batch
                        // suffix stripped, not the sibling id that matched.
                        sampleId = stripBatch(sampleId);
                        String url = "http://tripod.nih.gov/npc/spectra/"
                            +sampleId+".png";
                        File f = new File ("spectra/", sampleId+".png");
                        if (f.exists()) {
                            ++count;
                            System.out.println(f.getName());
                            cmpds[0].addXRef(xref.getId());
                            // set stores one value, so a compound matched by a later row has its
                            // previous spectra URL replaced.
                            cmpds[0].set("CompoundSpectra", 
                                         new String[]{url});
                            compoundRegistry.update(cmpds[0]);
                        }
                        break;
                    }
                }
            }
        }
        }
        finally {
            if (br != null)
                br.close();
            if (pstm != null)
                pstm.close();
            con.close();
        }
        
        logger.info(count+" matches!");
    }

    /**
     * Counts stored facts: for each compound, its collections, the external ids under each, the
     * values of a fixed list of fields, plus one for the compound itself, and finally each
     * positive link count from the registry. A compound with two collections holding one id each,
     * three synonyms and one name adds 2+2+3+1+1 = 9.
     */
    void countFacts () throws Exception {
        long total = 0;
        EntityStreamPager<Compound> pager =
            new EntityStreamPager<Compound>(compoundRegistry.getEntities(0));
        pager.start();

        List<Compound> page = new ArrayList<Compound>(1000);
        while (pager.nextPage(page)) {
            for (Compound c : page) {
                total += c.getXRefs().length;
                for (String x : c.getXRefs()) 
                    total += c.getExtIds(x).length;
                total += c.get("Synonyms", new String[0]).length;
                total += c.get("Name", new String[0]).length;
                total += c.get("URL", new String[0]).length;
                total += c.get("CompoundCID", new String[0]).length;
                total += c.get("CompoundUNII", new String[0]).length;
                total += c.get("CompoundCAS", new String[0]).length;
                total += c.get("CompoundDrugLabelRx", new String[0]).length;
                total += c.get("CompoundDrugLabelOtc", new String[0]).length;
                total += c.get("CompoundMOA", new String[0]).length;
                total += c.get("CompoundIndication", new String[0]).length;
                total += c.get("CompoundSpectra", new String[0]).length;
            }
            total += page.size();
        }

        // Link counts are taken per link type across the whole registry, not per compound, and
        // non-positive counts are ignored.
        Class<? extends Entity>[] links = compoundRegistry.getAvailableLinks();
        for (Class<? extends Entity> x : links) {
            long c = compoundRegistry.getLinkCount(x);
            if (c > 0)
                total += c;
        }

        logger.info("Total facts: "+total);
    }

    /**
     * Hides every collection whose name starts with "NPC curated", updating only those not already
     * hidden, and prints the id, name and status of every collection. The XRef registry is closed
     * at the end, separately from the compound registry that close() handles.
     */
    void updateXRefs () throws Exception {
        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        EntityStreamPager<XRef> pager =
            new EntityStreamPager<XRef>(xreg.getEntities(0));
        pager.start();

        int count = 0;
        List<XRef> page = new ArrayList<XRef>(1000);
        while (pager.nextPage(page)) {
            for (XRef x : page) {
                if (x.getName().startsWith("NPC curated")) {
                    if (x.getStatus() != XRef.Status.Hidden) {
                        x.setStatus(XRef.Status.Hidden);
                        xreg.update(x);
                    }
                }
                System.out.println(x.getId()+": "+x.getName()+" "+x.getStatus());
                ++count;
            }
        }
        xreg.close();

        logger.info(count+" xrefs!");
    }

    /**
     * Requires at least one argument; options are key=value pairs and other arguments are
     * collected as file names. The clerk is built from url and the user credentials. The INN step
     * runs only when inn= is given, and the collection-hiding pass of updateXRefs runs on every
     * invocation.
     */
    public static void main (String[] argv) throws Exception {
        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";
        String tag = "";
        String inn = null;
        String db = null;
        
        if (argv.length == 0) {
            System.err.println("Usage: RegistrarClerk FILES... [OPTION]");
            System.err.println("where [OPTION] can be one or more of the following:");
            System.err.println(" url="+url);
            System.err.println(" user="+user);
            System.err.println(" pass=****");
            System.err.println(" tag="+tag);
            System.err.println(" inn="+inn);
            System.exit(1);
        }

        List<String> files = new ArrayList<String>();
        // Arguments are scanned from last to first, so files end up in reverse command-line order
        // and a repeated option keeps its first occurrence. An argument with an "=" is an option
        // split at the first "=", so "pass=a=b" sets pass to "a=b"; anything else is a file name.
        for (int i = argv.length; --i >= 0;) {
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) {
                files.add(argv[i]);
            }
            else if (toks[0].equalsIgnoreCase("url"))
                url = toks[1];
            else if (toks[0].equalsIgnoreCase("db"))
                db = toks[1];
            else if (toks[0].equalsIgnoreCase("user"))
                user = toks[1];
            else if (toks[0].equalsIgnoreCase("pass"))
                pass = toks[1];
            else if (toks[0].equalsIgnoreCase("tag"))
                tag = toks[1];
            else if (toks[0].equalsIgnoreCase("inn"))
                inn = toks[1];
            else
                logger.warning("Unknown option: "+argv[i]);
        }

        logger.info(" URL: "+url+" USER: "+user);
        // The password is logged as one asterisk per character, so only its length shows.
        StringBuilder mask = new StringBuilder ();
        for (int i = 0; i < pass.length(); ++i)
            mask.append("*");
        logger.info("PASS: "+mask);

        DataSource ds = new DefaultDataSource (url);
        // Neither the defaults nor any option leave user null, so a credential is attached on
        // every run.
        if (user != null)
            ds.setCredential(new Credential (user, pass));
        
        RegistrarClerk clerk = new RegistrarClerk (ds);
        // Loading must come before checkINN_Names, which reads the map filled by setINNLookups;
        // every matching compound is renamed and updated.
        if (inn != null) {
            clerk.setINNLookups(inn);
            clerk.checkINN_Names();
        }
        
        for (String f : files) {
        }
        clerk.updateXRefs();
        clerk.close();
    }
}
