/*
 * Attaches downloaded binary data to targets in a remote registry, driven by text files that list
 * accessions and URLs. Each line with three whitespace-separated tokens gives an accession (second
 * token) and a URL (third token). Targets are found by an "acc:" query on the target registry, and
 * the URL's bytes are stored on each match under "TargetXtal" before the target is updated.
 * Downloads are cached per accession for the life of the instance, so they are shared across
 * files. main turns arguments into file names and connection options, builds an authenticated data
 * source, then runs register.
 */
package tripod.util.registrar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

public class TargetWikiRegistrar implements Registrar {
    
    private static final Logger logger = 
        Logger.getLogger(TargetWikiRegistrar.class.getName());

    private DataSourceLocator locator;
    private XRefRegistry xrefRegistry;
    private TargetRegistry targetRegistry;

    /**
     * Keyed by accession and never cleared, so a later line naming the same accession reuses the
     * first download even if its URL differs.
     */
    Map<String, byte[]> cache = new HashMap<String, byte[]>();

    public TargetWikiRegistrar (DataSource dst) throws Exception {
        locator = new DataSourceLocator (dst);
        xrefRegistry = getRegistry (XRefRegistry.class);
        targetRegistry = getRegistry (TargetRegistry.class);
    }

    public <T extends EntityRegistry>
        T getRegistry (Class<T> clazz) throws RegistryException {
        return locator.getRegistry(clazz);
    }

    /**
     * Files are handled one at a time; a failure is logged and the next file still runs, while
     * targets already updated from the failed file stay updated.
     */
    public void register (String... files) {
        for (String f : files) {
            try {
                load (f);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't load file " + f, ex);
            }
        }
    }

    void load (String file) throws Exception {
        BufferedReader br = new BufferedReader (new FileReader (file));
        String line;

        int count = 0;
        try {
        while ((line = br.readLine()) != null) {
            String[] toks = line.split("\\s+");
            if (toks.length != 3)
                continue;
            
            String acc = toks[1];
            EntityQuery query = new EntityQuery ("acc:"+acc);
            Target[] targets = targetRegistry.search(query, new Target[0]);
            // The URL is fetched only when some target matches, so unmatched accessions cost no
            // network access.
            if (targets.length > 0) {
                byte[] xtal = cache.get(acc);
                if (xtal == null) {
                    logger.info("Caching "+acc+" "+toks[2]);
                    xtal = download (toks[2]);
                    cache.put(acc, xtal);
                }
                
                for (Target t : targets) {
                    // The same cached array is wrapped as a one-element array and shared by every
                    // matching target.
                    t.set("TargetXtal", new byte[][]{xtal});
                    targetRegistry.update(t);
                    // Counts target updates, not lines, so a target matched by two lines counts
                    // twice.
                    ++count;
                }
            }
        }
        }
        finally {
            br.close();
        }

        logger.info(count+" target(s) updated!");
    }

    byte[] download (String url) throws Exception {
        InputStream is = new URL(url).openStream();
        try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        byte[] buf = new byte[1024];
        int nb;
        // Stops when read returns 0 or -1 (end of stream).
        while ((nb = is.read(buf, 0, buf.length)) > 0) {
            bos.write(buf, 0, nb);
        }
        
        return bos.toByteArray();
        }
        finally {
            is.close();
        }
    }

    public static void main (String[] argv) throws Exception {
        String url = "http://localhost:8207/tripod";
        String user = "guest";
        String pass = "guest";

        if (argv.length == 0) {
            System.err.println("Usage: TargetWikiRegistrar FILES... [OPTION]");
            System.err.println("where [OPTION] can be one or more of the following:");
            System.err.println(" url="+url);
            System.err.println(" user="+user);
            System.err.println(" pass=****");
            System.exit(1);
        }
        
        List<String> files = new ArrayList<String>();
        // Walks the arguments backwards, so files are collected in reverse order and, for a
        // repeated option, the first occurrence is applied last and wins: "url=a url=b" leaves
        // url=a.
        for (int i = argv.length; --i >= 0; ) {
            // Arguments with an "=" count as options, split at the first "=", so a value may
            // contain "="; the others are file names.
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) {
                files.add(argv[i]);
            }
            else if (toks[0].equalsIgnoreCase("url")) {
                url = toks[1];
            }
            else if (toks[0].equalsIgnoreCase("user")) {
                user = toks[1];
            }
            else if (toks[0].equalsIgnoreCase("pass")) {
                pass = toks[1];
            }
            else {
                logger.warning("Unknown option: "+argv[i]);
            }
        }

        if (files.isEmpty()) {
            logger.log(Level.SEVERE, "No input files specified!");
            System.exit(1);
        }

        logger.info(" URL: "+url+" USER: "+user);
        // Logs one star per password character, revealing only its length.
        StringBuilder mask = new StringBuilder ();
        for (int i = 0; i < pass.length(); ++i)
            mask.append("*");
        logger.info("PASS: "+mask);
        
        DataSource ds = new DefaultDataSource (url);
        if (user != null) {
            ds.setCredential(new Credential (user, pass));
        }
        DataSourceAuthenticator.setSwingAuthenticator(ds);
        
        TargetWikiRegistrar twr = new TargetWikiRegistrar (ds);
        twr.register(files.toArray(new String[0]));
    }
}
