/*
 * Registers the PubChem compounds linked to substances read from a gzip-compressed structure file,
 * without storing the substances, and records the run as a new cross-reference. register(File)
 * wraps the file in decompression and an MD5 digest and passes it to SubstanceRegistration. Its
 * constructor reads molecules into a bounded queue while worker threads drain that queue in
 * batches. Each batch's associated CIDs are registered, and the returned compounds are tagged with
 * substance id and CAS names and updated. After that, the input URI and the hex MD5 of the
 * decompressed bytes are stored on the cross-reference.
 */
package tripod.util.registrar;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

/**
 * Registration class to register PubChem substances.  Note that the
 * substances themselves are not stored.
 */
public class PubChemSubstanceRegistrar implements Registrar {
    private static final Logger logger = 
        Logger.getLogger(PubChemSubstanceRegistrar.class.getName());
    static final int QUEUE_CAPACITY = 10000;

    private XRefRegistry xreg;
    private CompoundRegistry creg;

    /**
     * One run's shared state: the queue between the reading thread and the runners, the count of
     * registered compounds, and the done flag that tells runners reading has finished.
     */
    class SubstanceRegistration {
        /**
         * Bounded at QUEUE_CAPACITY, so put blocks the reader while 10000 molecules are waiting.
         */
        LinkedBlockingQueue<Molecule> queue = 
            new LinkedBlockingQueue<Molecule>(QUEUE_CAPACITY);
        
        CompoundRegistrationConfig config;
        AtomicInteger count = new AtomicInteger (0);
        AtomicBoolean done = new AtomicBoolean (false);

        class RegistrationRunner implements Runnable {
            String name;
            int bucket;
            
            RegistrationRunner (String name, int bucket) {
                this.name = name;
                this.bucket = bucket;
            }
            
            public void run () {               
                Thread.currentThread().setName(name);
                
                ArrayDeque<Molecule> work = 
                    new ArrayDeque<Molecule>(bucket);                
                
                while (!Thread.interrupted()) {
                    // Takes at most bucket molecules per pass, e.g. 2500 with four threads.
                    int size = queue.drainTo(work, bucket);
                    if (size > 0) {
                        long start = System.currentTimeMillis();
                        try {
                            register (work);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, name
                                       +": Substance registration failed", ex);
                        }
                        // Batch rate in molecules per second, e.g. 2500 molecules in 500 ms gives
                        // 5000.00; a zero elapsed time gives Infinity because the division is done
                        // in double.
                        double rate = size*1000./(System.currentTimeMillis()
                                                  -start);
                        logger.info(Thread.currentThread().getName()
                                    +": registration speed = "
                                    +String.format("%1$.2f", rate)
                                    +" cmpd(s) per second; "+size+"/"
                                    +queue.size());
                    }
                    else if (!done.get() || !queue.isEmpty()) {
                        // Nothing was drained: sleep while reading goes on or molecules are still
                        // queued; the runner quits only once done is set and the queue is empty.
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex) {
                            // Restoring the interrupt flag makes the Thread.interrupted() test in
                            // the while condition true on the next pass, which ends the loop.
                            logger.info("Interrupting "
                                        +Thread.currentThread().getName());
                            // reset the interrupt flag...
                            Thread.currentThread().interrupt(); 
                        }
                    }
                    else {
                        logger.info("Thread "
                                    +Thread.currentThread().getName()
                                    +" is done!");
                        break;
                    }
                }
            }
        }
        
        public SubstanceRegistration
            (CompoundRegistrationConfig config, InputStream is, int nthreads)
            throws Exception {
            this.config = config;
            
            ExecutorService service = Executors.newCachedThreadPool();
            // Queue capacity is split evenly among runners, e.g. 10000/4 = 2500 per batch; an
            // nthreads of zero throws ArithmeticException here.
            int bucket = QUEUE_CAPACITY/nthreads;
            for (int i = 0; i < nthreads; ++i) {
                service.execute(new RegistrationRunner 
                                ("Registrar-"+(i+1), bucket));
            }
            
            Exception failure = null;
            try {
                MolImporter mi = new MolImporter (is);
                // Runs on the caller's thread and blocks in put whenever the queue is full, so
                // reading stays at most QUEUE_CAPACITY molecules ahead of the runners.
                for (Molecule m; (m = mi.read()) != null;) {
                    queue.put(m);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Compound registration", ex);
                failure = ex;
            }
            finally {
                // let the runners finish even if reading failed
                done.set(true);
            }
            
            // shutdown lets the runners finish, and the wait has practically no timeout, so the
            // constructor returns only after every runner has ended.
            service.shutdown();
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);    
            
            logger.info("** "+count.get()+" substances registered!");
            // A read failure is rethrown only after the runners have worked off what was already
            // queued and the count is logged.
            if (failure != null) {
                throw failure;
            }
        }

        void register (Deque<Molecule> payload) throws Exception {
            // now we register this molecule and also link to all
            // compounds downstream
            Map<Long, String[]> casmap = new HashMap<Long, String[]>();
            // Both maps are keyed by CID; when two substances in one batch share a CID, the one
            // popped later wins.
            Map<Long, String> sidmap = new HashMap<Long, String>();
            
            Set<Long> allcids = new HashSet<Long>();
            while (!payload.isEmpty()) {
                Molecule mol = payload.pop();
                String casProp = 
                    mol.getProperty("PUBCHEM_GENERIC_REGISTRY_NAME");
                String[] cas = new String[0];
                if (casProp != null) {
                    // Each carriage return or line feed separates CAS names.
                    cas = casProp.split("[\\r\\n]");
                }
                
                long[] cids = getCIDs (mol);                
                for (long c : cids) {
                    casmap.put(c, cas);
                    sidmap.put(c, mol.getProperty("PUBCHEM_SUBSTANCE_ID"));
                    allcids.add(c);
                }
            }
            
            // The set drops CIDs repeated within the batch, so each is registered once per batch.
            long[] cids = new long[allcids.size()];
            int i = 0;
            for (Long c : allcids) cids[i++] = c;
            
            // now register these compounds
            Compound[] cmpds = creg.registerPubChemCompounds
                (config.getXRefs(), cids);
            // Compounds are matched to cids by index; null entries get no SID or CAS and are not
            // updated.
            for (int idx = 0; idx < cmpds.length; ++idx) {
                Compound c = cmpds[idx];
                if (c != null) {
                    c.add("CompoundSID", sidmap.get(cids[idx]));
                    c.add("CompoundCAS", casmap.get(cids[idx]));
                    creg.update(c);
                }
            }
            
            // Adds the full length of the returned array, null entries included.
            count.addAndGet(cmpds.length);
        }
        
        // given a molecule, extract and return a set of CIDs
        long[] getCIDs (Molecule mol) {
            // molfile property (SDF only)
            long[] cids = new long[0];
            // Each line holds a CID and an association type; only lines of exactly two
            // whitespace-separated tokens with type 1 count, so lines '2244 1' and '5000 2' yield
            // just 2244. A non-numeric CID throws NumberFormatException, and without the property
            // the molecule contributes no CIDs.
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
    }
    
    public PubChemSubstanceRegistrar (DataSource dst) throws Exception {
        DataSourceAuthenticator.setSwingAuthenticator(dst);
        DataSourceLocator locator = new DataSourceLocator (dst);
        creg = locator.getRegistry(CompoundRegistry.class);
        xreg = locator.getRegistry(XRefRegistry.class);
    }
    
    void registerSubstances (CompoundRegistrationConfig config, 
                             InputStream is, int nthreads) throws Exception {
        // All the work happens in the constructor, which returns only after reading and every
        // runner have finished.
        new SubstanceRegistration (config, is, nthreads);
    }
    
    public void register (File file, int nthreads) throws Exception {
        // A new XRef is created for every run, before any input is read.
        XRef xref = xreg.createXRef("PubChem substance registration");
        CompoundRegistrationConfig config = 
            new CompoundRegistrationConfig (xref);
        // we want just SIDs not CIDs
        config.configPubChemSID();       
        
        // calculate MD5 sum on the uncompressed input stream
        DigestInputStream dis = new DigestInputStream
            (new GZIPInputStream (new FileInputStream (file)),
             MessageDigest.getInstance("MD5"));
            
        logger.info("Registration begins for "+xref);
        try {
            registerSubstances (config, dis, nthreads);
        }
        finally {
            // Closing does not reset the digest, so it can still be read below.
            dis.close();
        }
        
        // Reached only when registration returns normally; on failure the XRef gets no InputURI or
        // InputMD5.
        xref.set("InputURI", new URI[]{ file.toURI() });
        MessageDigest md = dis.getMessageDigest();
        // digest() finishes the hash over exactly the decompressed bytes the importer read; each
        // byte becomes two lowercase hex digits, so a byte of -1 gives ff.
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder ();
        for (int i = 0; i < digest.length; ++i) {
            sb.append(String.format("%1$02x", digest[i]));
        }
        xref.set("InputMD5", new String[]{sb.toString()});
        xreg.update(xref);
        
        logger.info("** Registration completed; "+xref);
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: PubChemSubstanceRegistrar URL "
                               +"SDF_FILE [USER [PASS]]");
            System.exit(1);
        }
        
        DataSource dst = new DefaultDataSource (argv[0]);
        // Four or more arguments supply user and password, exactly three only a user.
        if (argv.length > 3) {
            dst.setCredential(new Credential (argv[2], argv[3]));
        }
        else if (argv.length > 2) {
            dst.setCredential(new Credential (argv[2]));
        }
            
        PubChemSubstanceRegistrar registrar = 
            new PubChemSubstanceRegistrar (dst); 
        // Runs with four worker threads, so each batch holds up to 2500 molecules.
        registrar.register(new File (argv[1]), 4);
    }
}
