/*
 * Annotates compounds already in the compound registry with DailyMed data read from a structure
 * file. Each molecule is standardized and matched by hash keys. The matching compound gets the
 * tag's collection xref, the UNII property and its Rx/OTC label lines, and is then updated.
 * Molecules without a match are skipped, so no new compounds are created. main parses the options
 * and runs register for each file.
 */
package tripod.util.registrar;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

public class DailyMedRegistrar implements Registrar {
	private static final Logger logger = Logger.getLogger
	    (DailyMedRegistrar.class.getName());
		
	private DataSourceLocator locator;
	private CompoundRegistry compoundRegistry;
	private XRefRegistry xrefRegistry;
	/**
	 * Collection xref created for the tag in the constructor and added to every compound that gets
	 * updated.
	 */
	XRef xref;
	
	public DailyMedRegistrar (String tag, DataSource dst)
		throws Exception {
	    locator = new DataSourceLocator (dst);
	    compoundRegistry = getRegistry (CompoundRegistry.class);
	    xrefRegistry = getRegistry (XRefRegistry.class);
	    xref = xrefRegistry.createXRef(tag, XRef.Type.Collection);
	}

	public <T extends EntityRegistry> T getRegistry (Class<T> clazz) 
		throws RegistryException {
	    return locator.getRegistry(clazz);
	}

	public void register (String file) throws Exception {
	    logger.info("Registering DailyMed substances from " + file);
	    MolStandardizer ms = new MolStandardizer ();
	    MolImporter mi = new MolImporter (file);
	    MolHandler mh = new MolHandler ();
	    
	    // Counts only compounds that were updated; molecules with no match, or that throw, are not
	    // counted.
	    int count = 0;
	    try {
	    // The outer try ensures the importer is closed even if reading throws. Errors for a single
	    // molecule are logged inside the loop, and reading continues.
	    for (Molecule mol; (mol = mi.read()) != null; ) {
		try {
		    ms.standardize(mol);
		    String[] hkeys = MolStandardizer.hashKeyArray(mol);
		    Compound[] results = compoundRegistry.search
			(new EntityQuery("hash1:"+hkeys[0]
					 +" AND hash2:"+hkeys[1]),
			 new Compound[0]);
		    Compound compound = null;
		    
		    // No match on hash1 and hash2 leaves compound null, so the molecule is skipped.
		    if (results.length == 0) {
		    }
		    else {
			if (results.length == 1) {
			    compound = results[0];
			}
			else {
			    // When there are several matches, adding hash3 to the query narrows the
			    // candidates. The first hash3 match is used, or the first hash1/hash2 match if the
			    // narrower query finds nothing.
			    logger.info(results.length+" matches found for "
					+mol.getName()
					+"; trying to narrow it down..");
			    Compound[] results2 = compoundRegistry
				.search(new EntityQuery("hash1:"+hkeys[0]
							+" AND hash2:"+hkeys[1]
							+" AND hash3:"+hkeys[2]),
					new Compound[0]);
			    compound = (results2.length == 0 
					? results[0] : results2[0]);
			}
		    }
		    
		    if (compound != null) {
			compound.addXRef(xref.getId());
			compound.add("CompoundUNII", mol.getProperty("UNII"));
			// A label property can hold several labels separated by line breaks, and each line
			// becomes one value. The field is added only when at least one line exists.
			String[] rx = getProperty (mol, "RX_LABEL");
			if (rx.length > 0)
			    compound.add("CompoundDrugLabelRx", rx);
			String[] otc = getProperty (mol, "OTC_LABEL");
			if (otc.length > 0)
			    compound.add("CompoundDrugLabelOtc", otc);

			compoundRegistry.update(compound);
			logger.info("Registering "+mol.getName()+" as "
				    +compound.getId());
			++count;
		    }
		}
		catch (Exception ex) {
		    logger.log(Level.SEVERE, 
			       "Can't register substance "+mol.getName(), ex);
		}
	    }
	    }
	    finally {
		mi.close();
	    }
	    logger.info("** " + count + " substance(s) registered!");    
	}
	
	/**
	 * Splits a molecule property on each CR or LF character separately, so "A\r\nB" gives ["A",
	 * "", "B"]. String.split drops trailing empty strings, and a missing property gives an empty
	 * array.
	 */
	static String[] getProperty (Molecule mol, String name) {
	    String[] values = new String[0];
	    String s = mol.getProperty(name);
	    if (s != null) {
		values = s.split("[\n\r]");
	    }

	    return values;
	}

	public static void main (String[] argv) throws Exception {
	    String url = "http://localhost:8207/tripod";
	    String user = "guest";
	    String pass = "guest";
	    String tag = "DailyMed";

	    // At least one argument is required; the options printed are the full set that main
	    // recognizes.
	    if (argv.length == 0) {
		System.err.println
		    ("Usage: DailyMedRegistrar FILES... [OPTION]");
		System.err.println
		    ("where [OPTION] can be one or more of the following:");
		System.err.println(" url="+url);
		System.err.println(" user="+user);
		System.err.println(" pass=****");
		System.err.println(" tag="+tag);
		System.exit(1);
	    }

	    List<String> files = new ArrayList<String>();
	    // Arguments are scanned from last to first, so files are registered in reverse
	    // command-line order and the earliest occurrence of a repeated option wins.
	    for (int i = argv.length; --i >= 0;) {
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
	    StringBuilder mask = new StringBuilder ();
	    for (int j = 0; j< pass.length(); ++j)
		mask.append("*");
	    logger.info("PASS: "+mask);
	    
	    DataSource ds = new DefaultDataSource (url);
	    if (user != null) 
		ds.setCredential(new Credential (user, pass));
	    DataSourceAuthenticator.setSwingAuthenticator(ds);
	    
	    logger.info(" TAG: " + tag);
	    
	    DailyMedRegistrar dmr = new DailyMedRegistrar (tag, ds);
	    for (String file : files)
		dmr.register(file);
	}
}
