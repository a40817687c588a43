/*
 * Builds a MeSH synonym store in Berkeley DB JE, then registers the structures of a gzipped SD
 * file with the compound registry and attaches those synonyms to each registered compound. The
 * constructor either opens an existing store directory or creates one under MeSH_syndb and fills
 * it from a tab-separated text file. It then finds the compound and cross-reference registries
 * through the data source. register(File) creates an XRef and streams the decompressed file
 * through an MD5 digest into a CompoundRegistration, which reads molecules on the calling thread
 * and passes them to worker threads through a bounded queue. Once the workers finish, the input
 * path and hex digest are stored on the XRef, and close releases the store.
 */
package tripod.util.registrar;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.OperationStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

public class MeSHSubstanceRegistrar implements Registrar {
    static private final Logger logger = 
        Logger.getLogger(MeSHSubstanceRegistrar.class.getName());
    
    private DataSource dst;
    /**
     * Set by setupDb; the store behind syndb must be open before any registration runs.
     */
    private Environment env;
    /**
     * Shared by every worker thread; each call to register opens its own cursor on it and closes
     * it again.
     */
    private Database syndb;
    private CompoundRegistry cmpdreg;
    private XRefRegistry xreg;

    /**
     * Creating an instance runs a whole registration: the constructor returns only after every
     * worker thread has stopped.
     */
    class CompoundRegistration {
        /**
         * The capacity of 5000 bounds memory: queue.put blocks the reading thread while the
         * workers fall behind.
         */
        LinkedBlockingQueue<Molecule> queue =
            new LinkedBlockingQueue<Molecule>(5000);
        /**
         * Set by the constructor once the queue is drained or reading fails; workers check it only
         * after a poll times out.
         */
        AtomicBoolean done = new AtomicBoolean (false);
        /**
         * Counts only molecules whose register call reached its end; incremented from several
         * threads, hence atomic.
         */
        AtomicInteger count = new AtomicInteger (0);
        CompoundRegistrationConfig config;
        
        class RegistrationRunner implements Runnable {
            String name;
            
            RegistrationRunner (String name) {
                this.name = name;
            }
            
            public void run () {
                Thread.currentThread().setName(name);              
                // The inner loop drains the queue and ends after one idle second; the outer loop
                // then re-checks done, so a worker stops about a second after done is set and the
                // queue stays empty.
                while (!done.get()) {
                    try {
                        Molecule m;
                        while ((m = queue.poll(1l, TimeUnit.SECONDS)) 
                               != null) {
                            // A bad record is logged and skipped so the worker keeps running.
                            try {
                                register (m);
                            }
                            catch (Exception ex) {
                                logger.log(Level.SEVERE, 
                                           "Failed to register "+m.getName(), 
                                           ex);
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        // An interrupt ends only this worker; molecules still queued are left for
                        // the others.
                        logger.info("Thread "+name+" interrupted!");
                        return;
                    }
                }
                logger.info("Thread "+name +" is done!");
            }
        }

        public CompoundRegistration (CompoundRegistrationConfig config,
                                     InputStream is, int nthreads) 
            throws Exception {
            this.config = config;
            
            // A cached pool gives each runner its own thread.
            ExecutorService service = Executors.newCachedThreadPool();
            for (int i = 0; i < nthreads; ++i) {
                service.execute(new RegistrationRunner ("Registrar-"+(i+1)));
            }

            Exception failure = null;
            try {
                MolImporter mi = new MolImporter (is);
                Molecule m;
                while ((m = mi.read()) != null) {
                    queue.put(m);
                }
                
                // An empty queue does not mean the work is finished, because workers may still be
                // registering what they last polled; awaitTermination below waits for that.
                while (queue.size() > 0) {
                    Thread.sleep(1000);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Compound registration", ex);
                failure = ex;
            }
            // Set on both the success and the failure path, so the workers always wind down.
            done.set(true); // no more processing
            
            service.shutdown();
            // The wait has no practical limit, so the count printed below includes every worker's
            // results.
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            System.out.println("** "+count.get()+" molecules registered!");
            // The read failure is rethrown only after all workers have stopped.
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * Each line of the property holds a CID and a flag, and only CIDs flagged "1" are kept.
         * For example "2244 1\n3672 2" gives [2244]. Lines without exactly two tokens are skipped,
         * and a non-numeric CID makes parseLong throw. Without the property the result is an empty
         * array.
         */
        long[] getCIDs (Molecule mol) {
            long[] cids = new long[0];
            
            String cidProp = mol.getProperty("PUBCHEM_CID_ASSOCIATIONS");
            if (cidProp != null) {
                Vector<String> ids = new Vector<String>();
                for (String cid : cidProp.split("[\\r\\n]+")) {
                    String[] assoc = cid.split("[\\s\\t]+");
                    if (assoc.length == 2 && assoc[1].equals("1")) {
                        ids.add(assoc[0]);
                    }
                }
                cids = new long[ids.size()];
                for (int i = 0; i < cids.length; ++i) {
                    cids[i] = Long.parseLong(ids.get(i));
                }
            }

            return cids;
        }
        
        /**
         * Molecules with no atoms are skipped and not counted. First tries to register the PubChem
         * compounds for the molecule's CIDs; if that yields nothing, the molecule's own SDF is
         * registered and tagged with those CIDs. Synonyms stored under the molecule name are then
         * added to every resulting compound, and each compound is updated.
         */
        void register (Molecule mol) throws Exception {
            if (mol.getAtomCount() == 0) {
                return;
            }

            String id = mol.getName();       
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();          
            Cursor cursor = null;

            try {
                List<Compound> compounds = new Vector<Compound>();
                long[] cids = getCIDs (mol);

                if (cids.length > 0) {
                    String casProp =
                        mol.getProperty("PUBCHEM_GENERIC_REGISTRY_NAME");
                    String[] cas = new String[0];
                    if (casProp != null) {
                        // A single-character split means "A\r\nB" gives ["A", "", "B"].
                        cas = casProp.split("[\\r\\n]");
                    }
                    
                    // Any exception from the PubChem lookup is discarded; if it left compounds
                    // empty, the structure itself is registered below.
                    try {
                        Compound[] cmpds =
                            cmpdreg.registerPubChemCompounds
                            (config.getXRefs(), cids);
                        if (cmpds != null) {
                            for (Compound c : cmpds) {
                                c.add("CompoundSID", id);
                                c.add("CompoundCAS", cas);
                                compounds.add(c);
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
                
                // Also reached when the CID list is empty or registerPubChemCompounds returns null
                // or no compounds.
                if (compounds.isEmpty()) {
                    // use this structure
                    Compound cmpd = (Compound)cmpdreg.register
                        (config, mol.toBinFormat("sdf"));
                    for (long c : cids) {
                        cmpd.add("CompoundCID", String.valueOf(c));
                    }
                    compounds.add(cmpd);
                }
                
                // now check synonym databases
                StringBinding.stringToEntry(id, key);
                // Opened with READ_UNCOMMITTED and closed in the finally block, so each call
                // releases its cursor.
                cursor = syndb.openCursor(null, CursorConfig.READ_UNCOMMITTED);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey(key, data, null)) {
                    // With sorted duplicates one key holds many synonyms: getSearchKey lands on
                    // the first and getNextDup walks the rest in sorted order.
                    do {
                        String syn = StringBinding.entryToString(data);
                        for (Compound cmpd : compounds) {
                            cmpd.addSynonym(syn);
                        }
                    }
                    while (OperationStatus.SUCCESS ==
                           cursor.getNextDup(key, data, null));
                }
                
                for (Compound cmpd : compounds) {
                    cmpdreg.update(cmpd);
                }
                // Incremented only after every update has succeeded.
                count.incrementAndGet();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't register compound "+id, ex);
                return;
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * A directory is opened as an existing store. Any other file is read as synonym text into
     * MeSH_syndb, which is resolved against the working directory.
     */
    public MeSHSubstanceRegistrar (DataSource dst, File file) throws Exception {
        this.dst = dst;
        
        if (file.isDirectory()) {
            logger.info("Loading database..."+file);
            setupDb (file);
            logger.info(syndb.count()+" synonyms");
        }
        else {
            // load from scratch
            File db = new File ("MeSH_syndb");
            db.mkdirs();
            logger.info("Constructing synonym db "+db);
            setupDb (db);
            loadSynDb (file);
        }
        
        // The registries are looked up only after the synonym store is ready.
        DataSourceAuthenticator.setSwingAuthenticator(dst);      
        DataSourceLocator locator = new DataSourceLocator (dst);
        cmpdreg = 
            locator.getRegistry(CompoundRegistry.class);
        xreg = 
            locator.getRegistry(XRefRegistry.class); 
    }

    /**
     * Each line is a substance key followed by tab-separated synonyms, and lines with fewer than
     * two fields are skipped. For example "D01<TAB>Aspirin<TAB>ASA" stores two entries under D01.
     * syncount counts only puts that return SUCCESS, and the text is read in the platform default
     * charset.
     */
    void loadSynDb (File file) throws Exception {
        BufferedReader br = new BufferedReader
            (new InputStreamReader (new FileInputStream (file)));
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();

        String line;
        int syncount = 0, subcount = 0;
        while ((line = br.readLine()) != null) {
            String[] toks = line.split("\\t");
            if (toks.length < 2) {
                continue;
            }
            
            StringBinding.stringToEntry(toks[0], key);
            for (int i = 1; i < toks.length; ++i) {
                StringBinding.stringToEntry(toks[i], data);
                if (OperationStatus.SUCCESS == syndb.put(null, key, data)) {
                    ++syncount;
                }
            }
            ++subcount;
        }
        br.close();

        logger.info("loaded "+subcount+" substances; "+syncount+" synonyms");
    }
    
    void setupDb (File file) throws DatabaseException {
        EnvironmentConfig envconf = new EnvironmentConfig ();
        envconf.setTransactional(true);
        envconf.setAllowCreate(true);
        env = new Environment (file, envconf);

        DatabaseConfig dbconf = new DatabaseConfig ();
        dbconf.setAllowCreate(true);
        // Sorted duplicates let one substance key hold several synonym values.
        dbconf.setSortedDuplicates(true);
        syndb = env.openDatabase(null, "MeSH_Synonyms", dbconf);
    }

    /**
     * The database is closed before its environment.
     */
    public void close () throws DatabaseException {
        syndb.close();
        env.close();
    }

    void registerCompounds
        (CompoundRegistrationConfig config, InputStream is, int nthreads)
        throws Exception {
        new CompoundRegistration (config, is, nthreads);
    }
    
    /**
     * The digest covers the decompressed bytes that MolImporter read, not the .gz file itself.
     * Four worker threads are used.
     */
    public void register (File file) throws Exception {
        XRef xref = xreg.createXRef("MeSH synonyms");
        CompoundRegistrationConfig config =
            new CompoundRegistrationConfig (xref);
        config.configPubChemSID();
        DigestInputStream dis = new DigestInputStream
            (new GZIPInputStream (new FileInputStream (file)),
             MessageDigest.getInstance("MD5"));
        logger.info("Registration begins for "+xref);
        try {
            registerCompounds (config, dis, 4);
        }
        finally {
            // Closed before the digest is read, including when registration throws.
            dis.close();
        }

        xref.set("InputSource", file.getCanonicalPath());
        MessageDigest md = dis.getMessageDigest();
        // digest() finishes the hash and resets it, so it is called only once.
        byte[] digest = md.digest();

        StringBuilder sb = new StringBuilder ();
        for (int i = 0; i < digest.length; ++i) {
            // %02x on a byte prints its unsigned value as two hex digits, so -1 gives "ff"; the 16
            // MD5 bytes give 32 characters.
            sb.append(String.format("%1$02x", digest[i]));
        }
        xref.set("InputMD5", sb.toString());
        xreg.update(xref);

        logger.info("** Registration completed; "+xref);
    }
    
    public static void main (String[] argv) throws Exception {
        // The arguments are URL, synonym source (store directory or text file), gzipped SD file,
        // then an optional user and password.
        if (argv.length < 3) {
            System.err.println
                ("usage: MeSHSubstanceRegistrar URL SYN_FILE SDF_FILE [USER [PASS]]");
            System.exit(1);
        }

        DataSource dst = new DefaultDataSource (argv[0]);
        // With five arguments both user and password are set; with four, only the user is set.
        if (argv.length > 4) {
            dst.setCredential(new Credential (argv[3], argv[4]));
        }
        else if (argv.length > 3) {
            dst.setCredential(new Credential (argv[3]));
        }
        
        MeSHSubstanceRegistrar registrar = 
            new MeSHSubstanceRegistrar (dst, new File (argv[1]));
        registrar.register(new File (argv[2]));
        registrar.close();
    }
}
