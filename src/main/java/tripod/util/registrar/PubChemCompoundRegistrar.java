/*
 * Registers compounds for each database cross-reference that matches a given source name, after
 * first adding any PubChem data sources the cross-reference registry doesn't yet know. The
 * constructor sets up authentication and resolves both registries from one data source.
 * register(String, int) refreshes the source list from PubChem's CSV listing, looks up
 * Database-type XRefs by name, and passes the CID-configured XRefs of each one to
 * registerPubChemCompounds. main builds the data source and credential from the arguments and
 * picks an overload by whether the second argument parses as an integer.
 */
package tripod.util.registrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

/**
 * Registration of compounds from PubChem Compound; for substance
 * registration, use PubChemSubstanceRegistrar
 */
public class PubChemCompoundRegistrar implements Registrar {
    private static final Logger logger = 
        Logger.getLogger(PubChemSubstanceRegistrar.class.getName());
    static final int QUEUE_CAPACITY = 10000;
    
    private XRefRegistry xreg;
    private CompoundRegistry creg;
    
    /**
     * The authenticator is installed for the data source before any registry is resolved through
     * the locator.
     */
    public PubChemCompoundRegistrar (DataSource dst) throws Exception {
        DataSourceAuthenticator.setSwingAuthenticator(dst);
        DataSourceLocator locator = new DataSourceLocator (dst);
        creg = locator.getRegistry(CompoundRegistry.class);
        xreg = locator.getRegistry(XRefRegistry.class);
    }
    
    public void register (String source, int nthreads) throws Exception {
        registerPubChemDataSources ();
        
        // Runs after the refresh, so a source that only appears in the downloaded listing can
        // already be found; no match throws IllegalArgumentException.
        XRef[] xrefs = xreg.getXRefs(source, XRef.Type.Database);
        if (xrefs.length == 0) {
            throw new IllegalArgumentException ("Bad data source: "+source);
        }

        for (XRef ref : xrefs) {
            logger.info("Register compounds for "+ref);
            CompoundRegistrationConfig config = 
                new CompoundRegistrationConfig (ref);
            // we only want CIDs, not substances
            config.configPubChemCID();

            creg.registerPubChemCompounds
                (config.getXRefs(), ref.getName());
        }
            
        logger.info("** Registration completed!");
    }

    public void register (int aid, int nthreads) throws Exception {
    }

    public void registerPubChemDataSources () throws Exception {
        URL url = new URL 
            ("http://pubchem.ncbi.nlm.nih.gov/sources/sources.cgi?mode=csv");
        URLConnection con = url.openConnection();

        BufferedReader br = new BufferedReader
            (new InputStreamReader (con.getInputStream()));
        int sources = 0;
        try {

        String line;
        String[] header = null;
        for (; (line = br.readLine()) != null;) {
            // Drops the first character when the line contains a quote anywhere, and everything
            // from the last quote on, then splits on quote-comma-quote: the line "A","B","C"
            // becomes A","B","C and splits into A, B and C.
            int pos = line.indexOf("\"");                
            if (pos >= 0) line = line.substring(1);
            pos = line.lastIndexOf("\"");
            if (pos >= 0) line = line.substring(0, pos);
            line = line.trim();            
            String[] fields = line.split("\",\"");

            // Rows before the header line starting with Data Source are ignored, and a line
            // starting with Total: stops reading.
            if (line.startsWith("Data Source")) {
                header = fields;
            }
            else if (line.startsWith("Total:")) {
                break;
            }
            else if (header != null) {                
                // check to see if the source is already registered
                XRef[] refs = xreg.getXRefs(fields[0], XRef.Type.Database);
                if (refs.length == 0) {
                    XRef xref = xreg.createXRef(fields[0], XRef.Type.Database);
                    xref.set("XRefCat", new String[]{ fields[3] });
                    xref.set("XRefCon", new String[]{ fields[4] });
                    xref.set("XRefOrg", new String[]{ fields[5] });
                    xref.set("XRefAdd", new String[]{ fields[6] });
                    logger.info("Adding new XRef "+xref);
                    xreg.update(xref);
                    
                    ++sources;
                }
            }
        }
        }
        finally {
            br.close();
        }
        
        logger.info(sources + " new data source(s) registered!");
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: "+PubChemCompoundRegistrar.class.getName()
                               +" URL "
                               +"SOURCE/AID [USER [PASS]]");
            System.exit(1);
        }

        DataSource dst = new DefaultDataSource (argv[0]);
        // Four or more arguments supply user and password, exactly three supply only a user;
        // further arguments are ignored.
        if (argv.length > 3) {
            dst.setCredential(new Credential (argv[2], argv[3]));
        }
        else if (argv.length > 2) {
            dst.setCredential(new Credential (argv[2]));
        }
        
        PubChemCompoundRegistrar registrar = 
            new PubChemCompoundRegistrar (dst);

        logger.info("Registering new data sources...");
        try {
            // A numeric second argument is taken as an AID, anything else as a source name for
            // register(String, int).
            int aid = Integer.parseInt(argv[1]);
            registrar.register(aid, 4); // now register...
        }
        catch (NumberFormatException ex) {
            registrar.register(argv[1], 4);
        }
    }    
}
