/*
 * Loads a BindingDB structure file and the site's per-publication activity tables into a set of
 * remote registries. register(File) first runs a compound pass: it reads molecules from the file,
 * queues them to worker threads, and records each monomer id's registered compound id in the
 * shared compounds map. It then runs an activity pass: it scrapes the list of PubMed ids from the
 * site and queues them to workers. For each id, a worker scrapes that publication's result table
 * and registers documents, targets, assays and activities, linking them to the compounds already
 * found. The activity pass reads the compounds map, so it must run after the compound pass; rows
 * whose monomer is not in the map are skipped. Finally the registration cross-reference gets the
 * input path, an MD5 of the bytes read and the source URL.
 */
package tripod.util.registrar;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;

import tripod.core.Activity;
import tripod.core.ActivityRegistrationConfig;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DataSourceRegistry;
import tripod.core.DefaultActivity;
import tripod.core.DefaultAssay;
import tripod.core.DefaultDataSource;
import tripod.core.DefaultTarget;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryConstants;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefLiteral;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

/**
 * Holds one registry client per entity kind, all obtained from a single DataSourceLocator in the
 * constructor, and shares them with the inner registration classes.
 */
public class BindingDBRegistrar implements Registrar, RegistryConstants {    
	private static final Logger logger = 
		Logger.getLogger(BindingDBRegistrar.class.getName());
    
    /**
     * Sent as the User-Agent header on the per-PubMed search requests made by ScrapePubMedInfo.
     */
    static final String UserAgent = 
	"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.1.9) "
	+"Gecko/20100330 Fedora/3.5.9-1.fc11 Firefox/3.5.9";

    private DataSourceLocator ctx;
    private DataSourceRegistry dsreg;
    private DocumentRegistry docreg;
    private CompoundRegistry cmpdreg;
    private AssayRegistry assreg;
    private TargetRegistry tarreg;
    private ActivityRegistry actreg;
    private XRefRegistry xreg; // cross-reference registry

    /**
     * Fetches the search result page for one PubMed id and rebuilds its activity table from parser
     * callbacks. Per table row it keeps a target, a monomer id and a map of column header to cell
     * text. The getters expose only rows that carried a monomer link.
     */
    public static class ScrapePubMedInfo extends HTMLEditorKit.ParserCallback {
	/**
	 * Prints, for each PubMed id given on the command line, the scraped rows with their monomer,
	 * target and activity values.
	 */
	public static void main (String[] argv) throws Exception {
	    for (String a : argv) {
		ScrapePubMedInfo s = new ScrapePubMedInfo (a);
		System.out.println(">>> "+a+" <<<");
		System.out.println(s.getActivityCount()+" activities");
		System.out.println("Activity types: "+s.getActivityTypes());
		for (int i = 0; i < s.getActivityCount(); ++i) {
		    System.out.println(" ## "+(i+1));
		    System.out.println(" Monomer: "+s.getActivityMonomer(i));
		    System.out.println("  Target: "+s.getActivityTarget(i));
		    System.out.println("Activity: "+s.getActivities(i));
		}
	    }
	}
	
	/**
	 * Current table position; a table tag resets both, each row tag bumps row and resets col, and
	 * each cell tag bumps col, so header cells sit on row 1 and the target name in col 1.
	 */
	int row, col;
	HTML.Tag tag;
	
	// map of columns by row by name
	Map<Integer, Map<String, String>> activities = 
	    new TreeMap<Integer, Map<String, String>>(); 
	/**
	 * Table row numbers that have a monomer id, in ascending order; index i of every getter maps
	 * to rows[i].
	 */
	int[] rows;
	/**
	 * Row number of the most recent target row; later cell values, links and organism text attach
	 * to this row.
	 */
	int trow = 0;
	/**
	 * Copy of the last simple tag's attributes, so handleText can read the href of the link whose
	 * text it is handling.
	 */
	MutableAttributeSet attr = null;
	
	// column headers and sub-headers by column index
	Map<Integer, String> header = new TreeMap<Integer, String>(); 
	Map<Integer, String> subheader = new TreeMap<Integer, String>();
	/**
	 * Monomer id per table row, taken from links seen while row equals trow.
	 */
	Map<Integer, String> rowIds = new TreeMap<Integer, String>();
	Map<Integer, Target> rowTargets = new TreeMap<Integer, Target>();
	// map of activity type and units
	Map<String, String> actTypes = new HashMap<String, String>();

	/**
	 * Parses the page during construction, so every field is filled once the constructor returns.
	 */
	public ScrapePubMedInfo (String pubmed) throws Exception {
	    DocumentParser doc = new DocumentParser (DTD.getDTD("html"));
	    URL http = new URL 
		("http://www.bindingdb.org/jsp/dbsearch"
		 +"/PrimarySearch_pubmed.jsp?pubmed="+pubmed+"&pubmed_submit=Search");
	    URLConnection con = http.openConnection();
	    con.setRequestProperty("User-Agent", UserAgent);
	    con.setReadTimeout(60000); 
	    // The third argument makes the parser ignore any charset declared in the page.
	    doc.parse(new InputStreamReader (con.getInputStream()), this, true);
	    
	    System.out.println("header: "+header);
	}

        @Override
        public void handleEndTag (HTML.Tag t, int pos) {
	    // Only at the closing html tag are the rowIds keys copied into rows; the getters depend on
	    // this having run.
	    if (t == HTML.Tag.HTML) {
		rows = new int[rowIds.size()];
		int r = 0;
		for (Map.Entry<Integer, String> e : rowIds.entrySet()) {
		    rows[r] = e.getKey();
		    ++r;
		}
	    }	    
	}

        @Override
        public void handleSimpleTag (HTML.Tag t, MutableAttributeSet a, int pos) {
	    // Only tags reported through this callback move the row and column counters.
	    if (t == HTML.Tag.TABLE) {
		row = 0; col = 0;
	    }
	    else if (t == HTML.Tag.TR) {
		++row;
		col = 0;
	    }
	    else if (t == HTML.Tag.TD) 
		++col;
	    else if (t == HTML.Tag.TH) 
		++col;
	    else if (t == HTML.Tag.A && trow == row) {
		String url = (String)a.getAttribute(HTML.Attribute.HREF);
		if (url != null) {
		    // For an href ending in "?monomerid=5012", pos points at "monomerid=" and the
		    // 10-character skip leaves "5012". A match at index 0 is not taken.
		    pos = url.indexOf("monomerid=");
		    if (pos > 0) {
			String id = url.substring(pos+10);
			rowIds.put(trow, id);
		    }
		}
	    }
	    // Remembered so the following text callback knows which tag and attributes the text
	    // belongs to.
	    tag = t;
	    attr = new SimpleAttributeSet (a);
	}
	
        @Override
        public void handleText (char[] ch, int pos) {
	    String text = new String (ch);
	    
	    // Text in column 1 starts a new target row: it names a fresh target and moves trow here.
	    if ((tag == HTML.Tag.TD || tag == HTML.Tag.A) && col == 1) {
		Target target = new DefaultTarget (text);
		trow = row;
		rowTargets.put(row, target);
	    }
	    else if (row == 1 && tag == HTML.Tag.TH) {
		// The first header text seen in a column wins; later text in the same column is ignored.
		if (!header.containsKey(col))
		    header.put(col, text);
	    }
	    else if (tag == HTML.Tag.TD) {
		// A data cell is stored under its column's header name for the current target row; "n/a"
		// cells and columns without a header are dropped.
		String key = header.get(col);
		if (key != null && !text.equals("n/a")) {
		    Map<String, String> act = activities.get(trow);
		    if (act == null)
			activities.put(trow, act = new HashMap<String, String>());
		    
		    // Temperature and pH are kept in the row's values but not listed as activity types, so
		    // register() never makes assays or activities for them. Each other header maps to its
		    // sub-header, used as the unit.
		    if (!key.equalsIgnoreCase("temp") 
			&& !key.equalsIgnoreCase("pH")) {
			actTypes.put(key, subheader.get(col));
		    }
		    act.put(key, text);
		}
	    }
	    else if (tag == HTML.Tag.SPAN || tag == HTML.Tag.BR) {
		// table header
		if (row == 1) {
		    // In the header row, a "Links" sub-header under the Target column renames that column
		    // to "TargetLinks", which the link branch below matches.
		    String key = header.get(col);
		    if (text.equals("Links") && key.equals("Target"))
			header.put(col, "TargetLinks");
		    subheader.put(col, text);
		}
		else if (row == trow && col == 1) {
		    // Spans or breaks in a target row's first column hold the organism of that row's
		    // target.
		    Target target = rowTargets.get(row);
		    target.setOrganism(text);
		}
	    }
	    else if (tag == HTML.Tag.A
		     && (text.equals("PDB") || text.startsWith("UniProtKB"))
		     && "TargetLinks".equals(header.get(col))) {
		// attr is the A tag attribute
		String url = (String)attr.getAttribute(HTML.Attribute.HREF);
		// The href comes from attr because the text callback itself carries no attributes.
		if (url != null) {
		    if (text.equals("PDB")) {
			// An href ending in "structureIdList=1ABC,2XYZ" skips the 16-character key and adds
			// PDB ids "1ABC" and "2XYZ" to the current target.
			pos = url.indexOf("structureIdList=");
			if (pos > 0) {
			    String ids = url.substring(pos+16);
			    Target target = rowTargets.get(trow);
			    target.addPDB(ids.split(","));
			}
		    }
		    else {
			// For UniProtKB links the comma-separated ids after the 4-character "ids=" key become
			// accessions on the current target.
			pos = url.indexOf("ids=");
			if (pos > 0) {
			    String ids = url.substring(pos+4);
			    Target target = rowTargets.get(trow);
			    target.addAccession(ids.split(","));
			}
		    }
		}
	    }
	}

	/**
	 * All getters index through rows, which is null until the closing html tag has been handled.
	 */
	public int getActivityCount () { return rows.length; }
	public Map<String, String> getActivityTypes () { return actTypes; }
	public Map<String, String> getActivities (int row) {
	    return activities.get(rows[row]);
	}
	
	public String getActivityMonomer (int row) {
	    return rowIds.get(rows[row]);
	}
	
	public Target getActivityTarget (int row) {
	    return rowTargets.get(rows[row]);
	}
    }
    
    /**
     * Collects the distinct PubMed ids linked from the site's by-publication index page; the set
     * drops duplicate links.
     */
    static class GetPubMedIds extends HTMLEditorKit.ParserCallback {
	Set<String> pmids = new HashSet<String>();

	public GetPubMedIds () throws Exception {
	    DocumentParser doc = new DocumentParser (DTD.getDTD("html"));
	    URL http = new URL ("http://www.bindingdb.org/bind/ByPubMed.jsp");
	    URLConnection con = http.openConnection();
	    doc.parse(new InputStreamReader (con.getInputStream()), this, true);
	}
	
        @Override
        public void handleSimpleTag (HTML.Tag t, MutableAttributeSet a, int pos) {
	    if (t == HTML.Tag.A) {
		String url = (String)a.getAttribute(HTML.Attribute.HREF);
		if (url != null) {
		    // For "list.jsp?pubmed=123&x=1" the start moves 7 past the key and the id ends at the
		    // ampersand, giving "123"; with no ampersand the id runs to the end.
		    int start = url.indexOf("pubmed=");
		    if (start > 0) {
			start += 7;
			int end = url.indexOf('&', start);
			String pmid = null;
			if (end < 0)
			    pmid = url.substring(start);
			else 
			    pmid = url.substring(start, end);
			pmids.add(pmid);
		    }
		}
	    }
	}
	
	/**
	 * Order of the returned ids follows the HashSet, not the page.
	 */
	public String[] getPubMedIds () { return pmids.toArray(new String[0]); }
    }
    
    /**
     * Runs the activity pass. A producer fills a bounded queue with PubMed ids and worker threads
     * call register() per id. The concurrent maps record, per compound id, which documents,
     * targets and assays it is already linked to, so links are added once across all threads.
     */
    class ActivityRegistration {
	/**
	 * Capacity 100, so put() in the constructor blocks while workers lag behind.
	 */
	LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>(100);
	AtomicBoolean done = new AtomicBoolean (false);
	AtomicInteger count = new AtomicInteger (0);
	/**
	 * Shared counters hand out unique external ids for assays and activities across all workers.
	 */
	AtomicInteger assayId = new AtomicInteger (0);
	AtomicInteger actCount = new AtomicInteger (0);
	/**
	 * Keyed by compound id; each value set is locked while checked and updated.
	 */
	ConcurrentMap<String, Set<String>> cmpdTargets = 
	    new ConcurrentHashMap<String, Set<String>>();
	ConcurrentMap<String, Set<String>> cmpdAssays = 
	    new ConcurrentHashMap<String, Set<String>>();
	ConcurrentMap<String, Set<String>> cmpdDocs = 
	    new ConcurrentHashMap<String, Set<String>>();
	RegistrationConfig config;
	
	class RegistrationRunner implements Runnable {
	    String name;
	    
	    RegistrationRunner (String name) {
		this.name = name;
	    }
	    
            @Override
            public void run () {
		String s;
		// Workers poll without blocking until done is set. A record that throws is logged and
		// left.
		while (!done.get()) {
		    while ((s = queue.poll()) != null) {
			try {
			    Thread.currentThread().setName(name+"-"+s);
			    register (s);
			}
			catch (Exception ex) {
			    logger.log(Level.SEVERE, name+": Failed to process "
				       +"PubMed "+s, ex);
			}
		    }
		}
		logger.info("Thread "+name+" is done!");
	    }
	}
	
	/**
	 * Handles one PubMed id: scrapes its table, registers the document, then for each row resolves
	 * the target and registers one assay per target and activity type plus one activity per value,
	 * linking them all.
	 */
	void register (String s) throws Exception {
	    ScrapePubMedInfo act = new ScrapePubMedInfo (s);
	    // A document that fails to register leaves docs empty; rows still register but get no
	    // document links.
	    Document[] docs = docreg.registerPubMedDocuments
		(config.getXRefs(), new long[]{Long.parseLong(s)});
	    
	    if (docs.length == 0)
		logger.log(Level.WARNING, 
			   "Can't register document with pubmed "+s);
	    
	    // targetid-assaytype-assay
	    Map<String, Map<String, Assay>> assays = 
		new HashMap<String, Map<String, Assay>>();
	    
	    if (docs.length > 0)
		System.out.println("## "+docs[0]);
	    // Only header names in this map become assays; others are skipped below.
	    Map<String, String> types = act.getActivityTypes();
	    for (int i = 0; i < act.getActivityCount(); ++i) {
		// The monomer id is turned into a compound id through the map filled by the compound pass.
		String cmpd = compounds.get(act.getActivityMonomer(i));
		Target target = act.getActivityTarget(i);
		Target orig = target;
		// A target with UniProt accessions is replaced by the registry's UniProt entry; every
		// returned entry gets the scraped name and synonyms, and the first one is used.
		if (target.contains("TargetAccession")) {
		    Target[] targets = tarreg.registerUniProtTargets
			(config.getXRefs(), target.get("TargetAccession", 
						       new String[0]));
		    if (targets.length > 0) {
			if (targets.length > 1)
			    logger.log(Level.WARNING, "Multiple targets returned");
			
			for (Target t : targets) {
			    t.addSynonym(target.getName());
			    t.addSynonym(target.getSynonyms());
			}
			target = targets[0];
		    }
		}
		
		// A target still without an id is registered as scraped.
		if (target.getId() == null) {
		    target = (Target)tarreg.register(config, target);
		}
		
		Map<String, String> data = act.getActivities(i);
		// Rows whose monomer was not registered are logged and skipped after the target is already
		// registered.
		if (cmpd == null) {
		    logger.log(Level.WARNING, "Activity "
			       +act.getActivityMonomer(i)+" "+target.getName()
			       +" doesn't associate with a Compound: "+data);
		    continue;
		}
		
		// putIfAbsent returns null when this thread's set was stored, hence the second get; either
		// way all threads end up sharing one set per compound.
		Set<String> docset = cmpdDocs.get(cmpd);
		if (docset == null) {
		    docset = cmpdDocs.putIfAbsent(cmpd, new HashSet<String>());
		    if (docset == null)
			docset = cmpdDocs.get(cmpd);
		}
		
		// Check and add happen under the set's lock so two workers cannot both add the same
		// compound-document link.
		synchronized (docset) {
		for (Document d : docs) {
		    if (d != null && !docset.contains(d.getId())) {
			cmpdreg.addLink
			    (config.getXRefs(), Document.class, cmpd, d.getId());
			docset.add(d.getId());
		    }
		}
		}
		
		Set<String> targets = cmpdTargets.get(cmpd);
		if (targets == null) {
		    targets = cmpdTargets.putIfAbsent(cmpd, new HashSet<String>());
		    if (targets == null)
			targets = cmpdTargets.get(cmpd);
		}
		
		synchronized (targets) {
		if (!targets.contains(target.getId())) {
		    cmpdreg.addLink
			(config.getXRefs(), Target.class, cmpd, target.getId());
		    targets.add(target.getId());
		}
		}
		
		// Assays are cached only for this document: one per target id and activity type, so the
		// same pair from another publication gets a new assay.
		Map<String, Assay> row = assays.get(target.getId());
		if (row == null) 
		    assays.put(target.getId(), row = new HashMap<String, Assay>());
		
		System.out.println(" ** "+target);
		for (Map.Entry<String, String> e : data.entrySet()) {
		    String type = e.getKey();
		    Assay assay = row.get(type);
		    if (assay == null) {
			// Types outside the scraped type map, such as temperature or pH, create neither an
			// assay nor an activity.
			if (!types.containsKey(type)) {
			    continue;
			}
			assay = new DefaultAssay ();
			((DefaultAssay)assay).setExtId
			    (String.valueOf(assayId.incrementAndGet()));
			// A row for target "Kinase X" with type "Ki" gives the title "Kinase X [Ki]"; types
			// starting with the "&Delta" entity text become "DeltaG".
			assay.setTitle(target.getName()+" ["
				       +(type.startsWith("&Delta")
					 ? "DeltaG" : type)+"]");
			assay = (Assay)assreg.register(config, assay);
			for (Document d : docs) {
			    if (d != null)
				assreg.addLink(config.getXRefs(), Document.class, 
					       assay.getId(), d.getId());
			}
			assreg.addLink(config.getXRefs(), Target.class, 
				       assay.getId(), target.getId());
			row.put(type, assay);
		    }
		    System.out.println("   ++ "+assay);
		    
		    Set<String> asses = cmpdAssays.get(cmpd);
		    if (asses == null) {
			asses = cmpdAssays.putIfAbsent(cmpd, new HashSet<String>());
			if (asses == null)
			    asses = cmpdAssays.get(cmpd);
		    }
		    
		    synchronized (asses) {
		    if (!asses.contains(assay.getId())) {
			cmpdreg.addLink
			    (config.getXRefs(), Assay.class, cmpd, assay.getId());
			asses.add(assay.getId());
		    }
		    }
		    
		    // register activity
		    DefaultActivity activity = new DefaultActivity ();
		    activity.setExtId(String.valueOf(actCount.incrementAndGet()));
		    activity.setType(type.startsWith("&Delta") 
				     ? "DeltaG" : type);
		    activity.setUnit(act.getActivityTypes().get(type));
		    
		    String value = e.getValue();
		    // The number starts at the first digit or sign, and any text before it becomes the
		    // qualifier: ">10000" gives qualifier ">" and value 10000, while "0.5" gives value 0.5
		    // and no qualifier.
		    int p = -1;
		    for (int j = 0; p < 0 && j < value.length(); ++j) {
			char ch = value.charAt(j);
			if (Character.isDigit(ch) || ch == '-' || ch == '+') {
			    p = j;
			}
		    }
		    if (p >= 0) {
			String x = value.substring(p);
			String oper = null;
			if (p > 0)
			    oper = value.substring(0, p);
			
			if (oper != null)
			    activity.setQualifier(oper);
			
			try {
			    // A value that still fails to parse is logged and the activity is registered
			    // without a numeric value.
			    activity.setValue(Double.parseDouble(x));
			}
			catch (NumberFormatException ex) {
			    logger.log(Level.WARNING, 
				       "Activity value not a number: "+value);
			}
		    }
		    else {
			logger.log(Level.WARNING, "Unknown activity value: "
				   +value);
		    }
		    
		    // The activity is registered under its assay, then linked to documents, compound,
		    // assay and target, and the compound is linked back to it.
		    activity = (DefaultActivity)actreg.register
			(new ActivityRegistrationConfig (assay), activity);
		    for (Document d : docs) 
			if (d != null)
			    actreg.addLink
				(config.getXRefs(), Document.class, 
				 activity.getId(), d.getId());
		    actreg.addLink(config.getXRefs(), Compound.class, 
				   activity.getId(), cmpd);
		    actreg.addLink(config.getXRefs(), Assay.class, 
				   activity.getId(), assay.getId());
		    actreg.addLink(config.getXRefs(), Target.class, 
				   activity.getId(), target.getId());
		    cmpdreg.addLink
			(config.getXRefs(), Activity.class, 
			 cmpd, activity.getId());
		    System.out.println("* "+activity);
		    System.out.println("   target: "+target.getId());
		    System.out.println("    assay: "+assay.getId());
		    System.out.println(" compound: "+cmpd);
		    System.out.println("  monomer: "
				       +act.getActivityMonomer(i));
		}
	    }
	    
	    // Counts PubMed records whose register() ran to the end; records that threw are not
	    // counted.
	    System.out.println("** "+count.incrementAndGet()+" documents processed!");
	}
	
	/**
	 * Starts the workers before producing ids; the constructor returns only after every worker
	 * thread has ended.
	 */
	public ActivityRegistration (int nthreads, RegistrationConfig config) 
	    throws Exception {
	    
	    this.config = config;
	    
	    ExecutorService service = Executors.newCachedThreadPool();
	    Future[] tasks = new Future[nthreads];
	    for (int i = 0; i < nthreads; ++i) {
		tasks[i] = service.submit(new RegistrationRunner 
					  ("Register-"+(i+1)));
	    }
	    
	    try {
		String[] pmids = new GetPubMedIds ().getPubMedIds();
		for (int i = 0; i < pmids.length; ++i) {
		    // If fetching the id list fails, the error is logged and the pass ends with nothing
		    // queued.
		    queue.put(pmids[i]);
		}
		
		// An empty queue only means every id was taken; awaitTermination below waits for records
		// still in progress.
		while (queue.size() > 0) {
		    Thread.sleep(1000);
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't get pubmed Ids", ex);
	    }
	    // Workers check this only after draining the queue, so ids still queued are processed
	    // first.
	    done.set(true);
	    
	    service.shutdown();
	    service.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
	    
	    System.out.println("** "+count.get()+" pubmed records processed!");
	}
    }   

    /**
     * Runs the compound pass: the caller's thread reads molecules into a bounded queue of 5000 and
     * worker threads register them, filling the shared compounds map.
     */
    class CompoundRegistration {
	LinkedBlockingQueue<Molecule> queue = 
	    new LinkedBlockingQueue<Molecule>(5000);
	AtomicBoolean done = new AtomicBoolean (false);
	AtomicInteger count = new AtomicInteger (0);
        CompoundRegistrationConfig cmpdconf;

	class RegistrationRunner implements Runnable {
	    String name;
	    
	    RegistrationRunner (String name) {
		this.name = name;
	    }
	    
            @Override
            public void run () {
		Thread.currentThread().setName(name);
		Molecule m;
		while (!done.get()) {
		    try {
			// The one-second poll timeout lets a worker recheck done when the queue stays empty.
			while ((m = queue.poll(1, TimeUnit.SECONDS)) != null) {
			    try {
				register (m);
			    }
			    catch (Exception ex) {
				logger.log(Level.SEVERE, 
					   "Failed to register "+m.getName(), ex);
			    }
			}
		    }
		    catch (InterruptedException ex) {
			logger.info("Thread "+name+" interrupted!");
			return;
		    }
		}
		logger.info("Thread "+name+" is done!");
	    }
	}
	
	/**
	 * The constructor rethrows any read failure only after all workers have stopped.
	 */
	public CompoundRegistration (int nthreads, RegistrationConfig config, 
				     InputStream is) throws Exception {
	    ExecutorService service = Executors.newCachedThreadPool();
	    for (int i = 0; i < nthreads; ++i)
		service.execute(new RegistrationRunner ("CompoundRegistration-"+(i+1)));
	    
            // Set after the workers start but before any molecule is queued; workers read it only
            // in register(), once a molecule arrives.
            cmpdconf = new CompoundRegistrationConfig (config);
	    // sdf property
	    cmpdconf.setIdProp("BindingDB monomerid");
	    // output ids prefix
	    cmpdconf.setIdPrefix("BindingDB-");
	    
	    Exception failure = null;
	    try {
		// The SHA digest sees every byte MolImporter reads; the outer stream from register(File)
		// sees the same bytes.
		DigestInputStream dis = new DigestInputStream
		    (is, MessageDigest.getInstance("SHA"));
		MolImporter mi = new MolImporter (dis);
		Molecule m;
		
		while ((m = mi.read()) != null) {
		    // Naming each molecule by its monomer id lets failure logs identify it.
		    m.setName(m.getProperty(cmpdconf.getIdProp()));
		    queue.put(m);
		}
		
		while (queue.size() > 0)
		    Thread.sleep(1000);
		
		// Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and -1 gives "ff".
		byte[] digest = dis.getMessageDigest().digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; ++i) {
		    sb.append(String.format("%1$02x", digest[i]));
		}
		
		// record the content hash on the registration xrefs
		XRef[] xrefs = xreg.getEntities(new XRef[0], config.getXRefs());
		// Each registration cross-reference gets the content hash stored as SourceContentHash and
		// is saved back.
		for (XRef x : xrefs) {
		    x.add("SourceContentHash", sb.toString());
		    xreg.update(x);
		    System.out.println("** Registration XRef: "+x);
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Compound registration", ex);
		// Stored so the workers can still be shut down before the exception propagates.
		failure = ex;
	    }
	    done.set(true);
	    
	    service.shutdown();
	    service.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
	    System.out.println("** "+count.get()+" molecules registered!");
	    if (failure != null)
		throw failure;
	}
	
	/**
	 * Molecules with no atoms are skipped without being counted.
	 */
	void register (Molecule mol) throws Exception {
	    if (mol.getAtomCount() == 0)
		return; // ignore empty molecules
	    
	    // Errors are logged here and not rethrown, so one bad record does not stop its worker.
	    String id = mol.getProperty("BindingDB monomerid");
	    try {
		Compound cmpd = (Compound)cmpdreg.register
		    (cmpdconf, mol.toBinFormat("sdf"));
		
		// The first compound id stored for a monomer is kept; a later, different id is only
		// logged.
		String cid = compounds.putIfAbsent(id, cmpd.getId());
		if (cid != null) {
		    if (!cid.equals(cmpd.getId())) {
			logger.log(Level.WARNING, "Monomer "+id
				   +" registered with different "
				   +"compound Ids: "+cmpd.getId()
				   +" and "+cid);
		    }
		}
		
		// Only successful registrations are counted; progress is logged every 100.
		int c = count.incrementAndGet();
		if ((c % 100) == 0) {
		    logger.info(Thread.currentThread().getName()
				+": monomer "+id
				+" registered as "
				+cmpd.getId()+"; "+c
				+" compound(s) registered!");
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't register compound "+id, ex);
	    }
	}
    }
    
    /**
     * Reads a structure page and keeps the PDB ids from the first PDB link and the PubChem id from
     * the last PubChem link.
     */
    static class ScrapeStrucInfo extends HTMLEditorKit.ParserCallback {
        static final String PDB_PREFIX = "structureIdList=";
        static final String CID_PREFIX = "cid=";

        String[] pdbs = new String[0];
        String cid = null;

        public ScrapeStrucInfo (String url) throws Exception {
            DocumentParser doc = new DocumentParser (DTD.getDTD("html"));
            URL http = new URL (url);
            URLConnection con = http.openConnection();
            doc.parse(new InputStreamReader (con.getInputStream()), this, true);
        }

        @Override
        public void handleSimpleTag (HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t != HTML.Tag.A)
                return;

            String url = (String)a.getAttribute(HTML.Attribute.HREF);
            if (url == null)
                return;

            // pdbs is replaced only while still empty, so later PDB links are ignored.
            if (pdbs.length == 0
                && url.startsWith("http://www.rcsb.org/pdb")) {
                pos = url.indexOf(PDB_PREFIX);
                if (pos > 0) {
                    pdbs = url.substring(pos + PDB_PREFIX.length()).split(",");
                }
            }
            else if (url.startsWith("http://pubchem.ncbi.nlm.nih.gov")) {
                // Each later PubChem link overwrites cid.
                pos = url.indexOf(CID_PREFIX);
                if (pos > 0) 
                    cid = url.substring(pos + CID_PREFIX.length());
            }
        }

        public String[] getPDBs () { return pdbs; }
        public String getCID () { return cid; }
    }
    
    /**
     * Monomer id to compound registry id; written by the compound pass and read by the activity
     * pass.
     */
    private ConcurrentMap<String, String> compounds = 
	new ConcurrentHashMap<String, String>();

    /**
     * Installs the Swing authenticator for the data source before any registry connection is
     * requested.
     */
    public BindingDBRegistrar (DataSource dst) throws Exception {
	DataSourceAuthenticator.setSwingAuthenticator(dst);
	ctx = new DataSourceLocator (dst);
	dsreg = ctx.getRegistry(DataSourceRegistry.class);
	cmpdreg = ctx.getRegistry(CompoundRegistry.class);
	assreg = ctx.getRegistry(AssayRegistry.class);
	tarreg = ctx.getRegistry(TargetRegistry.class);
	actreg = ctx.getRegistry(ActivityRegistry.class);
	docreg = ctx.getRegistry(DocumentRegistry.class);
	xreg = ctx.getRegistry(XRefRegistry.class);
    }

    /**
     * Pages through all entities 100 at a time, printing each with a running number and, per
     * available link type, the count and ids of its linked entities.
     */
    static void dumpreg (PrintStream ps, EntityRegistry reg) throws Exception {
	ps.println(reg.getDataSourceInfo());
	ps.println(reg.getName()+": last update "+reg.getLastUpdate());
	EntityStreamPager<Entity> pager = new EntityStreamPager<Entity> 
	    (100, reg.<Entity>getEntities(0));
	pager.start();
	Class<? extends Entity>[] links = reg.getAvailableLinks();
	
	int c = 0;
	Vector<Entity> page = new Vector<Entity> ();
	while (pager.nextPage(page)) {
	    for (Entity e : page) {
		ps.println(new StringBuilder ().append(String.format("%1$3d: ", ++c))
			   .append(e));
		
		for (Class<? extends Entity> lnk : links) {
		    String[] l = reg.getTargetLinks(lnk, e.getId());
		    if (l != null && l.length > 0) {
			ps.print("  "+lnk.getName()+" "+l.length+":");
			for (String s : l)
			    ps.print(" "+s);
			ps.println();
		    }
		}
	    }
	}
    }

    /**
     * Writes tab-separated rows only for targets that have accessions; list fields use commas, and
     * synonyms use semicolons.
     */
    static void dumpTarget (PrintStream ps, TargetRegistry reg) throws Exception {
	EntityStreamPager<Target> pager = new EntityStreamPager<Target> 
	    (100, reg.<Target>getEntities(0));
	pager.start();
	ps.println("Accessions\tName\tSynonyms\tGenes\tOrganism");
	Vector<Target> page = new Vector<Target> ();
	while (pager.nextPage(page)) {
	    for (Target t : page) {
		String[] acc = t.getAccessions();
		if (acc.length > 0) {
		    printList (ps, acc, ",").print("\t"+t.getName()+"\t");
		    printList (ps, t.getSynonyms(), ";").print("\t");
		    printList (ps, t.getGenes(), ",").print("\t"+t.getOrganism());
		    ps.println();
		}
	    }
	}
    }

    /**
     * Complement of dumpTarget: lists only targets with no accessions, with their PDB ids.
     */
    static void dumpTargetNoAccessions (PrintStream ps, TargetRegistry reg) 
	throws Exception {
	EntityStreamPager<Target> pager = new EntityStreamPager<Target> 
	    (100, reg.<Target>getEntities(0));
	pager.start();
	ps.println("Name\tPDB");
	Vector<Target> page = new Vector<Target> ();
	while (pager.nextPage(page)) {
	    for (Target t : page) {
		String[] acc = t.getAccessions();
		if (acc.length > 0) continue;
		ps.print(t.getName()+"\t");
		printList (ps, t.getPDBs(), ",");
		ps.println();
	    }
	}
    }

    /**
     * Joins without a trailing delimiter, prints nothing for an empty array and returns the stream
     * for chaining.
     */
    static <T> PrintStream printList (PrintStream ps, T[] a, String delim) {
	if (a.length > 0) {
	    ps.print(a[0]);
	    for (int i = 1; i < a.length; ++i)
		ps.print(delim+a[i]);
	}
	return ps;
    }

    /**
     * Uses two worker threads.
     */
    protected void registerCompounds (RegistrationConfig config, InputStream is)
	throws Exception {
	new CompoundRegistration (2, config, is);
    }
    
    protected void registerActivities (RegistrationConfig config) 
	throws Exception {
	new ActivityRegistration (2, config);
    }

    /**
     * Creates one BindingDB cross-reference and passes it through both passes, then records the
     * input path, the MD5 of the bytes read and the source URL on it.
     */
    public void register (File file) throws Exception {
        XRef xref = xreg.createXRef(XRefLiteral.BindingDB.name());
        RegistrationConfig config = new RegistrationConfig (xref);
	DigestInputStream dis = new DigestInputStream
	    (new FileInputStream (file), MessageDigest.getInstance("MD5"));
	try {
	// Compounds must come first because activity rows are matched through the compounds map. Only
	// the compound pass reads the file, so the MD5 covers the bytes it consumed.
	registerCompounds (config, dis);
	registerActivities (config);

        xref.set("InputSource", new String[]{file.getCanonicalPath()});
        MessageDigest md = dis.getMessageDigest();
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder ();
        // Same two-digit lowercase hex encoding as the content hash.
        for (int i = 0; i < digest.length; ++i) 
	    sb.append(String.format("%1$02x", digest[i]));
        xref.set("InputMD5", new String[]{sb.toString()});
        xref.set("XRefUrl", new String[]{XRefLiteral.BindingDB.url()});

	xreg.update(xref);
        logger.info("** Registration completed; "+xref);
	}
	finally {
	    dis.close();
	}
    }

    /**
     * Expects a data source URL and an SDF file, with an optional user name and password.
     */
    public static void main (String[] argv) throws Exception {
	if (argv.length < 2) {
	    System.err.println("Usage: BindingDBRegistrar URL FILE "
			       +"[USER [PASS]]");
	    System.exit(1);
	}

	DataSource dst = new DefaultDataSource (new URI (argv[0]));
	// Four or more arguments set a user and password; exactly three set a user only.
	if (argv.length > 3) {
	    dst.setCredential(new Credential (argv[2], argv[3]));
	}
	else if (argv.length > 2) {
	    dst.setCredential(new Credential (argv[2]));
	}
	
	BindingDBRegistrar bindingDB = new BindingDBRegistrar (dst);
        bindingDB.register(new File (argv[1]));
    }
}
