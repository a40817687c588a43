/*
 * Loads clinical trial records from zip archives into the tripod registries and links each
 * registered trial to compounds and diseases in both directions. Trials can be filtered by trial
 * id and by intervention. The constructor resolves four registries through one locator and creates
 * a collection xref whose id tags every registration and link. The set* loaders and
 * findInterventions fill the shared interventions, loadOnly and diseases maps. They must run
 * before register(String...), since register(String, InputStream) only reads those maps. main runs
 * either the overlap report or the filtered registration.
 */
package tripod.util.registrar;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultClinicalTrial;
import tripod.core.DefaultDataSource;
import tripod.core.DefaultDisease;
import tripod.core.Disease;
import tripod.core.DiseaseRegistry;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

public class ClinicalTrialRegistrar implements Registrar {
	private static final Logger logger = Logger.getLogger
	    (ClinicalTrialRegistrar.class.getName());
		
	private DataSourceLocator locator;
	private CompoundRegistry compoundRegistry;
	private XRefRegistry xrefRegistry;
	private ClinicalTrialRegistry ctRegistry;
	private DiseaseRegistry diseaseRegistry;
        
	/**
	 * Single-element array holding the id of the collection xref created for the tag; it is passed
	 * to the registration config and to every addLink call.
	 */
	String[] xrefs;
	/**
	 * Maps an intervention name to SMILES strings. When it is non-empty it also acts as a filter,
	 * so a trial with no mapped intervention is not registered.
	 */
	Map<String, String[]> interventions = new HashMap<String, String[]>();
	/**
	 * Trial primary ids to register; an empty set means no filtering by id.
	 */
	Set<String> loadOnly = new HashSet<String>();
	/**
	 * Maps a trial primary id to the disease names linked to that trial after it is registered.
	 */
	Map<String, String[]> diseases = new HashMap<String, String[]>();
	
	CompoundRegistrationConfig config;
	
	/**
	 * Creates the tag's collection xref once, so every compound, trial and disease registered by
	 * this instance carries the same xref id.
	 */
	public ClinicalTrialRegistrar (String tag, DataSource dst)
		throws Exception {
	    locator = new DataSourceLocator (dst);
	    compoundRegistry = getRegistry (CompoundRegistry.class);
	    xrefRegistry = getRegistry (XRefRegistry.class);
	    ctRegistry = getRegistry (ClinicalTrialRegistry.class);
	    diseaseRegistry = getRegistry (DiseaseRegistry.class);

	    XRef xref = xrefRegistry
		.createXRef(tag, XRef.Type.Collection);
	    xrefs = new String[]{xref.getId()};
	    config = new CompoundRegistrationConfig (xrefs);
	}

	public <T extends EntityRegistry> T getRegistry (Class<T> clazz) 
		throws RegistryException {
	    return locator.getRegistry(clazz);
	}

	/**
	 * Reads tab-separated lines of the form "name<TAB>structure...". Each structure is
	 * standardized and looked up by its first two hash keys, and the canonical SMILES of every
	 * matching compound's standardized form is collected. Names with at least one match are
	 * written to ps and stored in interventions. Example: three structures where two hit the same
	 * registered compound print "name...1/3" and one output line with that SMILES.
	 */
	public void findInterventions (PrintStream ps, String file)
		throws Exception {
	    logger.info("Loading interventions from " + file);
	    BufferedReader br = new BufferedReader (new FileReader (file));
	    String line;
	    MolStandardizer mstd = new MolStandardizer ();
	    while ((line = br.readLine()) != null) {
		String[] toks = line.split("\\t");
		// Only the first line for a name that produced matches is kept; a name whose earlier line
		// found nothing is tried again.
		if (interventions.containsKey(toks[0])) {
		}
		else {
		    Set<String> found = new HashSet<String>();
		    for (int i = 1; i < toks.length; ++i) {
			// A structure that fails to parse, standardize or search adds nothing, and the
			// remaining structures on the line are still tried.
			try {
			    MolHandler mh = new MolHandler (toks[i]);
			    Molecule mol = mh.getMolecule();
			    mstd.standardize(mol);
				
			    // Querying on hash1 and hash2 together matches compounds whose standardized
			    // structure gives the same first two keys as this input.
			    String[] hkeys = MolStandardizer.hashKeyArray(mol);
			    
			    Compound[] results = compoundRegistry.search
				(new EntityQuery
				 ("hash1:"+hkeys[0]+" AND hash2:"+hkeys[1]),
				 new Compound[0]);
			    for (Compound c : results) {
				// Reuses the MolHandler to parse the stored standardized structure; duplicates
				// across several input structures collapse in the set through their canonical
				// SMILES.
				mh.setMolecule((String)c.get("CompoundStandardized"));
				mol = mh.getMolecule();
				found.add(MolStandardizer.canonicalSMILES(mol));
			    }
			}
			catch (Exception ex) {
			}
		    }
		    
		    if (!found.isEmpty()) {
			System.out.println(toks[0]+"..."+found.size()+"/"
					   +(toks.length-1));
			
			ps.print(toks[0]);
			for (String s : found)
			    ps.print("\t"+s);
			ps.println();
			
			interventions.put(toks[0], found.toArray(new String[0]));
		    }
		}
	    }
	    br.close();
	    
	    logger.info(file + ": " + interventions.size() + " intervention(s) "
			+ "found in CompoundRegistry!");
	}

	/**
	 * Reads the trial ids, taken from the first tab field of each line, that register will accept.
	 */
	public void setOnlyLoad (String file) throws Exception {
	    logger.info("Loading trials only from " + file);
	    BufferedReader br = new BufferedReader (new FileReader (file));
	    String line;
	    while ((line = br.readLine()) != null) {
		String[] toks = line.split("\\t");
		loadOnly.add(toks[0]);
	    }
	    br.close();
	    
	    logger.info(loadOnly.size() + " trials will be loaded!");	    
	}
	
	/**
	 * Fills interventions directly from "name<TAB>SMILES..." lines without any registry lookup;
	 * this is the same format findInterventions writes. The earliest entry for a name wins.
	 */
	public void setOnlyRegisterInterventions (String file) throws Exception {
	    logger.info("Loading interventions from " + file);
	    BufferedReader br = new BufferedReader (new FileReader (file));
	    String line;
	    while ((line = br.readLine()) != null) {
		String[] toks = line.split("\\t");
		if (interventions.containsKey(toks[0])) {
		}
		else {
		    String[] smi = new String [toks.length-1];
		    for (int i = 1; i < toks.length; ++i) 
			smi[i-1] = toks[i];
		    interventions.put(toks[0], smi);
		}
	    }
	    br.close();
	    
	    logger.info(interventions.size() + " interventions loaded!");
	}
	
	public void setDisease (String file) throws Exception {
	    logger.info("Loading diseases from " + file);
	    BufferedReader br = new BufferedReader (new FileReader (file));
	    String line;
	    while ((line = br.readLine()) != null) {
		String[] toks = line.split("\\t");
		// A line needs at least two fields after the trial id; a line with only one disease name
		// is not stored.
		if (toks.length > 2) {
		    String[] dis = new String [toks.length-1];
		    for (int i = 1; i < toks.length; ++i)
			dis[i-1] = toks[i];
		    diseases.put(toks[0], dis);
		}
	    }
	    br.close();
	    
	    logger.info(diseases.size() + " diseases loaded!");
	}
	
	  // zip file
	public void register (String... zipfiles) throws Exception {
	    // Each non-directory entry is read fully into memory and passed to register(String,
	    // InputStream) as one trial document; buf is the copy buffer reused across entries.
	    byte[] buf = new byte[1024];
	    int count = 0, total = 0;
	    // Writes the primary id of every trial actually registered to ct_loaded.txt in the working
	    // directory, one id per line.
	    PrintStream ps = new PrintStream
		(new FileOutputStream ("ct_loaded.txt"));
	    for (String zf : zipfiles) {
		ZipInputStream zis = 
		    new ZipInputStream (new FileInputStream (zf));
		ZipEntry ze;
		while ((ze = zis.getNextEntry())!=null) {
		    if (!ze.isDirectory()) {
			try {
			    ByteArrayOutputStream bos = 
				new ByteArrayOutputStream ();
			    int nb;
			    while ((nb = zis.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, nb);
			    }
			    ClinicalTrial ct = register (ze.getName(), 
							 new ByteArrayInputStream
							 (bos.toByteArray()));
			    if (ct != null) {
				ps.println(ct.getCtPrimaryId());
				++count;
			    }
			}
			catch (Exception ex) {
			    logger.log(Level.SEVERE, "Can't register entry "
				       +ze.getName(), ex);
			}	
			// total counts every file entry, including entries that were filtered out or failed,
			// so the final log reads as registered out of seen.
			++total;
		    }
		}
		zis.close();
	    }
	    ps.close();
	    logger.info("** "+count+" out of "+total+" trial(s) registered!");
	}
	
	/**
	 * Parses one study, applies the loadOnly and intervention filters, registers the trial, then
	 * links diseases and compounds. Returns null when a filter rejects the trial.
	 */
	public ClinicalTrial register (String name, InputStream is) 
	    throws Exception {

	    ClinicalTrial ct = DefaultClinicalTrial.parseCTGovStudy(is);
	    if (!loadOnly.isEmpty() && !loadOnly.contains(ct.getCtPrimaryId()))
		return null;

	    List<String> cmpds = new ArrayList<String>();		
	    // When an intervention map is loaded, the trial's intervention names are looked up by
	    // exact match. SMILES from all matching names are collected and may repeat.
	    if (!interventions.isEmpty()) {
		for (String syn : ct.getCtInterventionNames()) {
		    String[] drugs = interventions.get(syn);
		    if (drugs != null) {
			for (String smi : drugs)
			    cmpds.add(smi);
		    }
		}
		
		if (cmpds.isEmpty())
		    return null;
	    }
	    
	    // The trial returned by the registry is used from here on, because its id is the one the
	    // links need.
	    ct = (ClinicalTrial)ctRegistry.register(config, ct);
	    logger.info(ct.toString());

	    // Each disease name is registered as a new disease entity and linked in both directions; a
	    // failure on one name is logged and the remaining names continue.
	    String[] dis = diseases.get(ct.getCtPrimaryId());
	    if (dis != null) {
		for (String d : dis) {
		    try {
			DefaultDisease dd = new DefaultDisease ();
			dd.setPrimaryName(d);
			dd.setDiseasesDb("ClinicalTrials.gov");
			Disease rd = (Disease)diseaseRegistry.register
			    (config, dd);
			ctRegistry.addLink(xrefs, Disease.class,
					    ct.getId(), rd.getId());
			diseaseRegistry.addLink(xrefs, ClinicalTrial.class, 
						rd.getId(), ct.getId());
		    }
		    catch (RegistryException ex) {
			logger.log(Level.SEVERE, 
				   "Registration problem for disease "+d, ex);
		    }
		}
	    }
	    
	    // Each SMILES is registered as a compound under the same config and linked with the trial
	    // in both directions; a RegistryException on one compound does not stop the others.
	    for (String c : cmpds) {
		try {
		    Compound cmpd = (Compound)compoundRegistry.register
			(config, c);
		    
		    System.err.println(" <-> Compound "+cmpd.getId());
		    compoundRegistry.addLink
			(xrefs, ClinicalTrial.class, cmpd.getId(), ct.getId());
		    ctRegistry.addLink
			(xrefs, Compound.class, ct.getId(), cmpd.getId());
		}
		catch (RegistryException ex) {
		    logger.log(Level.SEVERE, 
			       "Registration problem for "+c, ex);
		}
	    }
	    
	    return ct;
	}
	
	public static void main (String[] argv) throws Exception {
	    String url = "http://localhost:8207/tripod";
	    String user = "guest";
	    String pass = "guest";
	    String tag = "ClinicalTrials.gov";

	    if (argv.length < 2) {
		System.err.println
		    ("Usage: ClinicalTrialRegistrar FILES... [OPTION]");
		System.err.println
		    ("where [OPTION] can be one or more of the following:");
		System.err.println(" url="+url);
		System.err.println(" user="+user);
		System.err.println(" pass=****");
		System.err.println(" tag="+tag);
		System.err.println
		    (" intervention=FILE (register only trials with the "
		     +"specified interventions)");
		System.err.println
		    (" overlap=FILE (output file of overlap between input "
		     +"interventions and database)");
		System.err.println
		    (" load=FILE (load only specified trials)");
		System.err.println
		    (" disease=FILE (load trials with disease info)");
		System.err.println
		    ("Unrecognized options are assumed as registration fields.");
		System.exit(1);
	    }

	    String intervention = null;
	    String overlap = null;
	    String load = null;
	    String disease = null;
	    List<String> files = new ArrayList<String>();
	    
	    // Arguments are scanned from last to first. As a result, files end up in reverse
	    // command-line order, and for an option given twice the earliest occurrence is the one
	    // kept.
	    for (int i = argv.length; --i >= 0;) {
		// Split at the first "=", so a value may itself contain "="; an argument without "=" is
		// taken as a file name.
		String[] toks = argv[i].split("=", 2);
		if (toks.length != 2) {
		    files.add(argv[i]);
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
		    else if (toks[0].equalsIgnoreCase("tag")) {
			tag = toks[1];
		    }
		    else if (toks[0].equalsIgnoreCase("intervention")) {
			intervention = toks[1];
		    }
		    else if (toks[0].equalsIgnoreCase("overlap")) {
			overlap = toks[1];
		    }
		    else if (toks[0].equalsIgnoreCase("load")) {
			load = toks[1];
		    }
		    else if (toks[0].equalsIgnoreCase("disease")) {
			disease = toks[1];
		    }
		    else {
			logger.warning("Unknown option: "+argv[i]);
		    }
		}
	    }
	    
	    if (files.isEmpty()) {
		logger.log(Level.SEVERE, "No input files specified!");
		System.exit(1);
	    }

	    logger.info(" URL: "+url+" USER: "+user);
	    // The log shows one asterisk per password character, so only the length is revealed.
	    StringBuilder mask = new StringBuilder ();
	    for (int j = 0; j< pass.length(); ++j)
		mask.append("*");
	    logger.info("PASS: "+mask);
	    
	    DataSource ds = new DefaultDataSource (url);
	    if (user != null) 
		ds.setCredential(new Credential (user, pass));
	    DataSourceAuthenticator.setSwingAuthenticator(ds);
	    
	    logger.info(" TAG: " + tag);
	    
	    ClinicalTrialRegistrar ctr = new ClinicalTrialRegistrar (tag, ds);

	    // The overlap option switches to report mode: the input files are read as intervention
	    // lists, nothing is registered, and the intervention, load and disease options are
	    // ignored.
	    if (overlap != null) {
		PrintStream ps = new PrintStream
		    (new FileOutputStream (overlap));
		for (String file : files)
		    ctr.findInterventions(ps, file);
		ps.close();
	    }
	    else {
		if (intervention != null) {
		    ctr.setOnlyRegisterInterventions(intervention);
		}
		
		if (load != null) {
		    ctr.setOnlyLoad(load);
		}
		
		if (disease != null) {
		    ctr.setDisease(disease);
		}
		
		ctr.register(files.toArray(new String[0]));
	    }
	}
}
