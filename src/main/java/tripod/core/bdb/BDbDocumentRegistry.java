/*
 * Stores bibliographic documents in a Berkeley DB JE registry, fetching records from the PubMed
 * E-utilities service when needed and merging each registered document with any stored match.
 * Every registration path ends in registerDoc, which looks for a stored record by DOI, then by
 * PubMed ID, then by a checksum of the descriptive fields (or, for a document without them, by
 * content hash or location). It then merges fields, appends cross-references, stores the result
 * and queues it for indexing. PubMedParser and PubMedSearchResults turn the service's XML into a
 * document or a list of IDs. getCheckSum and calcContentHash produce the MD5 and SHA-1 hex keys
 * held in the secondary indexes.
 */
package tripod.core.bdb;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import gov.nih.ncgc.util.PDFUtil;
import gov.nih.ncgc.util.XmlTwig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Field;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tripod.core.DefaultDocument;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

/**
 * An implementation of a document registry using the Berkeley DB JE
 * package.
 */
public class BDbDocumentRegistry
    extends BDbEntityRegistry
    implements DocumentRegistry {
    /**
     * Declared before the static blocks that may log, because static initializers run in textual
     * order and EMPTY_DOC_HASH's computation can reach this logger on failure.
     */
    private static final Logger logger =
        Logger.getLogger(BDbDocumentRegistry.class.getName());
    
    // document indices
    public static final String FieldIndexTitle = "title";
    public static final String FieldIndexKeyword = "keyword";
    public static final String FieldIndexAuthor = "author";
    public static final String FieldIndexAbstract = "abstract";
    public static final String FieldIndexJournal = "journal";
    public static final String FieldIndexPubMed = "pmid";
    public static final String FieldIndexDOI = "doi";

    private static final String[] IndexFields = {
        FieldIndexTitle,
        FieldIndexKeyword,
        FieldIndexAuthor,
        FieldIndexAbstract,
        FieldIndexJournal,
    };

    /**
     * Fetch endpoint returning one record as XML; callers append "&id=" and the numeric PMID.
     */
    private static final String EFETCH_URL =
        "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml";
    /**
     * Search endpoint; callers append the URL-encoded query term directly after "term=".
     */
    private static final String ESEARCH_URL =
        "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=";
    private static final String METADOI_URL="http://www.opcit.org/";
    
    private static final int VERSION = 1;
    private static final String RegistryName = "DocumentRegistry";

    /**
     * Lower-case PubMed field tags accepted by the map-based registerPubMedDocuments; any other
     * key is logged and left out of the query.
     */
    private static final Set<String> PubMedSearchField = new HashSet<String>();
    static {
        String[] fields = {
            "affl",
            "auth",
            "ecno",
            "jour",
            "iss",
            "mesh",
            "majr",
            "mhda",
            "page",
            "pdat",
            "ptyp",
            "si",
            "subs",
            "subh",
            "tiab",
            "word",
            "titl",
            "lang",
            "uid",
            "fltr",
            "vol"
        };
        for (String f : fields)
            PubMedSearchField.add(f);
    }
    
    /**
     * Fields whose values, in this order, are concatenated into the MD5 checksum that identifies a
     * document when it has no stored DOI or PMID match.
     */
    final static String[] CHECKSUM_FIELDS = new String[]{
        "DocumentTitle",
        "DocumentAbstract",
        "DocumentKeywords",
        "DocumentAuthor",
        "DocumentAffiliation",
        "DocumentJournal"
    };

    /**
     * Fields whose values are added as free text to the search index by getIndexingText.
     */
    static final String[] INDEX_FIELDS = new String [] {
        "DocumentTitle",
        "DocumentAbstract",
        "DocumentKeywords",
        "DocumentAuthor",
        "DocumentDOI",
        "DocumentJournal",
        "DocumentMeSH",
        "DocumentPubMedId",
        "DocumentSubstance",
        "DocumentLocation",
        "DocumentAffiliation",
        "DocumentCheckSum"
    };

    /**
     * Checksum of a freshly constructed DefaultDocument; registerDoc compares against it to spot
     * documents with no descriptive fields. It must stay after CHECKSUM_FIELDS, which static
     * initialization needs to have assigned first.
     */
    static final String EMPTY_DOC_HASH;
    static {
        EMPTY_DOC_HASH = getCheckSum(new DefaultDocument());
    }
    
    /**
     * Wraps one efetch XML reply; each accessor reads a fixed path in the parsed tree and getDoc
     * gathers them all into a new DefaultDocument.
     */
    static class PubMedParser {
        static final String Article =
            "PubmedArticleSet/PubmedArticle/MedlineCitation/Article";
        static final String Journal =
            "PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Journal/JournalIssue";
        
        XmlTwig twig;

        public PubMedParser (InputStream is) throws Exception {
            twig = new XmlTwig (is);
        }

        /**
         * Returns 0 when the Volume element is absent or not an integer, so callers treat 0 as
         * "unknown".
         */
        public int volume () {
            try {
                return Integer.parseInt
                    (twig.getElementValue
                     ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                      +"/Journal/JournalIssue/Volume"));
            }
            catch (Exception ex) {
                return 0; // failed; return an invalid volume
            }
        }
        
        /**
         * Same rule as volume: 0 means missing or non-numeric.
         */
        public int issue () {
            try {
                return Integer.parseInt
                    (twig.getElementValue
                     ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                      +"/Journal/JournalIssue/Issue"));
            }
            catch (Exception ex) {
                return 0; // failed; return an invalid issue
            }
        }
        
        public String title () {
            return elm ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                        +"/ArticleTitle");
        }
        
        public String abstractText () {
            return elm ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                        +"/Abstract/AbstractText");
        }

        public String affiliation () {
            return elm ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                        +"/Affiliation");
        }
        
        public String journal () {
            return elm ("PubmedArticleSet/PubmedArticle/MedlineCitation/Article"
                        +"/Journal/Title");
        }

        /**
         * Returns null instead of throwing, so a missing element just leaves the corresponding
         * document field null.
         */
        protected String elm (String path) {
            try {
                return twig.getElementValue(path);
            }
            catch (Exception ex) {
                return null;
            }
        }

        /**
         * Collects one name per Chemical element, in document order; if a read fails partway, the
         * names gathered so far are still returned.
         */
        public String[] substances () {
            Vector<String> subs = new Vector<String>();
            try {
                NodeList nodes =
                    twig.getDocument().getElementsByTagName("Chemical");
                for (int i = 0; i < nodes.getLength(); ++i) {
                    Element elm = (Element)nodes.item(i);
                    subs.add(XmlTwig.getElementValue
                             (elm, "Chemical/NameOfSubstance"));
                }
            }
            catch (Exception ex) {
                // failed; return what has been collected
            }

            return subs.toArray(new String[0]);
        }

        public String[] meshes () {
            Vector<String> meshes = new Vector<String>();
            try {
                NodeList nodes =
                    twig.getDocument().getElementsByTagName("MeshHeading");
                for (int i = 0; i < nodes.getLength(); ++i) {
                    Element elm = (Element)nodes.item(i);
                    meshes.add(XmlTwig.getElementValue
                               (elm, "MeshHeading/DescriptorName"));
                }
            }
            catch (Exception ex) {
                // failed; return what has been collected
            }

            return meshes.toArray(new String[0]);
        }

        /**
         * Builds each author as "LastName, ForeName"; for example, LastName Smith and ForeName Ann
         * give "Smith, Ann".
         */
        public String[] authors () {
            Vector<String> authors = new Vector<String>();
            try {
                NodeList nodes =
                    twig.getDocument().getElementsByTagName("Author");
                for (int i = 0; i < nodes.getLength(); ++i) {
                    Element elm = (Element)nodes.item(i);
                    String last = XmlTwig.getElementValue
                        (elm, "Author/LastName");
                    String first = XmlTwig.getElementValue
                        (elm, "Author/ForeName");
                    authors.add(last+", "+first);
                }
            }
            catch (Exception ex) {
                // failed; return what has been collected
            }

            return authors.toArray(new String[0]);
        }
        
        /**
         * Each ArticleId with IdType "doi" or "pubmed" (case-insensitive) sets that identifier; if
         * several match, the last one in document order wins. registerPubMedDocument relies on the
         * PubMed ID being set to judge whether the fetch found a real record.
         */
        public Document getDoc () {
            DefaultDocument doc = new DefaultDocument ();
            doc.setTitle(title());
            doc.setAbstract(abstractText());
            doc.setJournal(journal());
            doc.setVolume(volume());
            doc.setIssue(issue());
            doc.setAffiliation(affiliation());
            doc.add("DocumentSubstance", substances());
            doc.add("DocumentMeSH", meshes());
            doc.add("DocumentAuthor", authors());

            try {
                NodeList nodes =
                    twig.getDocument().getElementsByTagName("ArticleId");
                for (int i = 0; i < nodes.getLength(); ++i) {
                    Element elm = (Element)nodes.item(i);
                    if ("doi".equalsIgnoreCase
                        (elm.getAttribute("IdType"))) {
                        doc.setDOI(XmlTwig.getElementValue
                                   (elm, "ArticleId"));
                    }
                    else if ("pubmed".equalsIgnoreCase
                             (elm.getAttribute("IdType"))) {
                        doc.setPubMedId(XmlTwig.getElementValue
                                        (elm, "ArticleId"));
                    }
                }
            }
            catch (Exception ex) {
                // A failure here leaves the fields already set, so a partly filled document is
                // still returned.
                logger.log(Level.SEVERE, "Parsing PubMed document", ex);
            }
            
            return doc;
        }
    }

    static class PubMedSearchResults {
        XmlTwig twig;
        
        public PubMedSearchResults (InputStream is) throws Exception {
            twig = new XmlTwig (is);
        }

        /**
         * Returns null when Count is zero or negative, when an ErrorList element is present, or
         * when parsing fails; otherwise it returns the text of every Id element in document order.
         */
        public String[] getPMIDs () {
            try {
                int count = Integer.parseInt
                    (twig.getElementValue("eSearchResult/Count"));
                
                if (count <= 0)
                    return null;

                NodeList list =
                    twig.getDocument().getElementsByTagName("ErrorList");
                if (list.getLength() != 0)
                    return null;
                
                list = twig.getDocument().getElementsByTagName("Id");
                String[] pmids = new String[list.getLength()];
                for (int i = 0; i < list.getLength(); ++i) {
                    Element elm = (Element)list.item(i);
                    pmids[i] = XmlTwig.getElementValue(elm, "Id");
                }
                return pmids;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Parsing PubMed results", ex);
            }
            return null;
        }
    }

    /**
     * Secondary-key creator that keys a stored document by the SHA-1 of its content; returning
     * false for a document without content leaves it out of that index.
     */
    static class ContentKeyCreator implements SecondaryKeyCreator {
        SerialBinding binder;

        ContentKeyCreator (SerialBinding binder) {
            this.binder = binder;
        }
        
        public boolean createSecondaryKey (SecondaryDatabase db,
                                           DatabaseEntry key,
                                           DatabaseEntry data,
                                           DatabaseEntry result)
            throws DatabaseException {
            Document doc = (Document)binder.entryToObject(data);
            String hash = calcContentHash (doc);
            if (hash != null) {
                StringBinding.stringToEntry(hash, result);
                return true;
            }
            return false;
        }
    }
    
    protected BDbDocumentRegistry () {
    }

    @Override
    public int getVersion () {
        return VERSION;
    }

    @Override
    public String getName () {
        return RegistryName;
    }

    @Override
    public Class<? extends Entity> getEntityClass () {
        return DefaultDocument.class;
    }

    /**
     * Each index maps a string field value to the stored document; registerDoc probes these by
     * name, so a new lookup key needs an entry here.
     */
    @Override
    protected void initCustomIndexes () throws Exception {
        initIndex ("DocumentCheckSum", EntityStringKeyCreator.class);        
        initIndex ("DocumentDOI", EntityStringKeyCreator.class);
        initIndex ("DocumentPubMedId", EntityStringKeyCreator.class);
        initIndex ("DocumentLocation", EntityStringKeyCreator.class);
        initIndex ("DocumentContentHash", EntityStringKeyCreator.class);
    }

    /**
     * Adds document fields to the Lucene record built by the superclass. Store.NO makes them
     * searchable but not retrievable from the index. Title, keyword, abstract, journal and author
     * text is tokenized, while pmid and doi stay as single untokenized terms.
     */
    @Override
    protected void indexEntityFields (org.apache.lucene.document.Document doc,
                                      Entity e) {
        super.indexEntityFields(doc, e);
        
        // first, let's look at the document fields
        if (!(e instanceof Document))
            return;
        
        Document d = (Document)e;

        // title indexing
        String title = d.getTitle();
        if (title != null) {
            doc.add(new Field (FieldIndexTitle, title, Field.Store.NO,
                               Field.Index.ANALYZED));
        }

        // keyword indexing
        for (String key : d.getKeywords()) {
            doc.add(new Field (FieldIndexKeyword, key, Field.Store.NO,
                               Field.Index.ANALYZED));
        }
        
        // abstract indexing
        String abs = d.getAbstract();
        if (abs != null) {
            doc.add(new Field (FieldIndexAbstract, abs, Field.Store.NO,
                               Field.Index.ANALYZED));
        }

        // journal indexing
        String jour = d.getJournal();
        if (jour != null) {
            doc.add(new Field (FieldIndexJournal, jour, Field.Store.NO,
                               Field.Index.ANALYZED));
        }

        // author indexing
        for (String auth : d.getAuthors()) {
            doc.add(new Field (FieldIndexAuthor, auth, Field.Store.NO,
                               Field.Index.ANALYZED));
        }

        // let's create keyword fields for pmid and doi (for exact lookup)
        String pmid = d.getPubMedId();
        if (pmid != null) {
            doc.add(new Field (FieldIndexPubMed, pmid, Field.Store.NO,
                               Field.Index.NOT_ANALYZED_NO_NORMS));
        }

        String doi = d.getDOI();
        if (doi != null) {
            doc.add(new Field (FieldIndexDOI, doi, Field.Store.NO,
                               Field.Index.NOT_ANALYZED_NO_NORMS));
        }        
    }

    @Override
    protected Analyzer getSearchIndexAnalyzer () {
        // Assumes the superclass analyzer is a PerFieldAnalyzerWrapper. KeywordAnalyzer keeps
        // query values for pmid and doi whole, so they match the untokenized terms written in
        // indexEntityFields.
        PerFieldAnalyzerWrapper anal =
            (PerFieldAnalyzerWrapper)super.getSearchIndexAnalyzer();
        anal.addAnalyzer(FieldIndexPubMed, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexDOI, new KeywordAnalyzer ());
        return anal;
    }
    
    @Override
    protected Collection<String> getIndexingText (Entity doc) {
        // A set, so values repeated across fields are indexed once.
        Set<String> terms = new HashSet<String>();
        terms.addAll(super.getIndexingText(doc));
        if (!(doc instanceof Document))
            return terms;
                
        for (String field : INDEX_FIELDS) {
            for (String t : doc.get(field, new String[0])) {
                terms.add(t);
            }
        }
        
        // if a document has contents, then index
        byte[] content = ((Document)doc).getContent();
        // Content is indexed only when a MIME type is present: types starting with "text" are
        // decoded as a string, and any other type is read page by page as a PDF.
        if (content != null && content.length > 0) {
            String mime = ((Document)doc).getContentType();
            if (mime != null) {
                if (mime.startsWith("text")) {
                    terms.add(new String (content));
                }
                else {
                    try {
                        PDFUtil pdf = new PDFUtil (content);
                        Enumeration<String> en = pdf.getPages();
                        while (en.hasMoreElements()) {
                            String text = en.nextElement();
                            terms.add(text);
                        }
                    }
                    catch (java.io.IOException ex) {
                        // content that can't be parsed is not indexed
                    }
                }
            }
        }
        
        return terms;
    }
    
    @Override
    public Document[] registerPubMedDocuments (String[] xrefs,
                                               long... pmids)
        throws RegistryException {
        // PMIDs that cannot be fetched or stored come back as null from registerPubMedDocument and
        // are dropped, so the result may be shorter than the input.
        Vector<Document> docs = new Vector<Document>();
        try {
            RegistrationConfig config = new RegistrationConfig (xrefs);
            for (long id : pmids) {
                Document doc = registerPubMedDocument (config, id);
                if (doc != null)
                    docs.add(doc);
            }
            return docs.toArray(new Document[0]);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Getting PubMed documents", ex);
            throw new RegistryException ("Getting PubMed documents", ex);
        }
    }

    @Override
    public Document[] registerPubMedDocuments (String[] xrefs,
                                               Map<String, String> fields)
        throws RegistryException {
        // Fails fast on an empty map, since without at least one field the query has no search
        // term.
        if (fields.isEmpty())
            throw new IllegalArgumentException
                ("No search fields specified");
        
        // Each accepted entry adds "value[field]+AND+"; for example, {"AUTH": "Smith"} lower-cases
        // the key and appends "Smith[auth]+AND+". retmax=1000 caps the number of IDs the search
        // returns.
        StringBuilder url = new StringBuilder
            ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi"
             +"?db=pubmed&retmax=1000&term=");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String field = e.getKey().toLowerCase();
            if (PubMedSearchField.contains(field)) {
                url.append(e.getValue()+"["+field+"]+AND+");
            }
            else {
                logger.log(Level.WARNING,
                           "Ignore unknown PubMed search field: "+field);
            }
        }

        try {
            PubMedSearchResults results =
                new PubMedSearchResults (new URL (url.toString()).openStream());
            RegistrationConfig config = new RegistrationConfig (xrefs);
            ArrayList<Document> docs = new ArrayList<Document>();
            String[] pmids = results.getPMIDs();
            // A null or empty ID list is logged and yields an empty array rather than an
            // exception.
            if (pmids != null && pmids.length > 0) {
                for (String pmid : pmids) {
                    Document doc = registerPubMedDocument
                        (config, Long.parseLong(pmid));
                    if (doc != null)
                        docs.add(doc);
                }
            }
            else {
                logger.log(Level.WARNING, "Query returns no results: "+url);
            }

            return docs.toArray(new Document[0]);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't query PubMed: "+url, ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * Checks the local PMID index first, so an already stored record is returned without a network
     * call. It returns null instead of throwing when the record cannot be fetched or stored.
     */
    protected Document registerPubMedDocument (RegistrationConfig config,
                                               long pmid) {
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(String.valueOf(pmid), key);
            
            if (OperationStatus.SUCCESS ==
                xget (getIndex("DocumentPubMedId"), key, data)) {
                return entryToEntity (data, Document.class);
            }
            // else, try to fetch the record
            int tries = 0;
            // A non-OK response or an IOException repeats the request; the loop runs at most 11
            // times (tries checked from 0 through 10), each attempt limited to one-second connect
            // and read timeouts.
            do {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(EFETCH_URL+"&id="+pmid);
                    con = (HttpURLConnection)
                        url.openConnection();
                    con.setReadTimeout(1000);
                    con.setConnectTimeout(1000);
                    con.setInstanceFollowRedirects(true);
                    int code = con.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        PubMedParser pubmedDoc = new PubMedParser
                            (con.getInputStream());
                        Document doc = pubmedDoc.getDoc();
                        // successfully fetch the pubmed document
                        if (doc.getPubMedId() != null) {
                            return registerDoc (config, doc);
                        }
                        // the fetched record carries no PMID
                        logger.log(Level.WARNING,
                                   "Can't retreive PubMed record: "+pmid);
                        // Setting tries to 10 ends the loop, because the check 10 < 10 fails; a
                        // reply without a PMID is not retried.
                        tries = 10; // probably, invalid PMID, so we quit here
                    }
                }
                catch (IOException ex) {
                    logger.warning("Error encountered trying to retrieve "
                                   +pmid+"; retrying "+tries);
                }
                finally {
                    if (con != null)
                        con.disconnect();
                }
            } while (tries++ < 10);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "Database error while processing PMID "+pmid, ex);
        }
        
        return null;
    }

    private static String encode (String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException (ex);
        }
    }

    /**
     * Searches PubMed with the DOI as the term and fetches the first returned PMID. The parsed
     * document is returned without being stored; registerDoc only uses it for its checksum and
     * fields.
     */
    protected Document getPubMedDocumentByDOI (String doi) {
        try {
            URL url = new URL (ESEARCH_URL+encode(doi));
            PubMedSearchResults results =
                new PubMedSearchResults (url.openStream());
            String[] pmid = results.getPMIDs();
            
            if (pmid != null && pmid.length > 0) {
                url = new URL (EFETCH_URL+"&id="+pmid[0]);
                PubMedParser pubmedDoc = new PubMedParser (url.openStream());
                Document doc = pubmedDoc.getDoc();
                
                return doc;
            }
            else {
                logger.info("Can't retrieve PMID for DOI "+doi);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "DOI "+doi, ex);
        }

        return null;
    }
    
    /**
     * Fills journal, volume, issue, title, authors and location from a DOI metadata XML record. A
     * non-numeric volume or issue throws inside the try, so the fields after it are not set.
     */
    protected void getDOIMetaData (Document doc) {
        try {
            // Encoding turns each "/" into "%2F", and replace restores it so the DOI's slashes
            // stay path separators; for example, "10.1000/abc" becomes "10.1000/abc.xml".
            URL url = new URL
                (METADOI_URL+encode(doc.getDOI()).replace("%2F", "/")+".xml");
            XmlTwig twig = new XmlTwig (url.openStream());
            doc.setJournal(twig.getElementValue
                           ("doi_records/doi_record/crossref/journal"
                            +"/journal_metadata/full_title"));
            String vol = twig.getElementValue
                ("doi_records/doi_record/crossref/journal"
                 +"/journal_issue/journal_volume/volume");
            if (vol != null)
                doc.setVolume(Integer.parseInt(vol));
            String iss = twig.getElementValue
                ("doi_records/doi_record/crossref/journal"
                 +"/journal_issue/issue");
            if (iss != null)
                doc.setIssue(Integer.parseInt(iss));
            doc.setTitle(twig.getElementValue
                         ("doi_records/doi_record/crossref/journal"
                          +"/journal_article/titles/title"));
            
            NodeList list = twig.getDocument
                ().getElementsByTagName("person_name");
            for (int i = 0; i < list.getLength(); ++i) {
                Element elm = (Element)list.item(i);
                String first = XmlTwig.getElementValue
                    (elm, "person_name/given_name");
                String last = XmlTwig.getElementValue
                    (elm, "person_name/surname");
                doc.addAuthor(last, first);
            }

            String res = twig.getElementValue
                ("doi_records/doi_record/crossref/journal"
                 +"/journal_article/doi_data/resource");
            if (res != null)
                doc.addLocation(res);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "Can't get meta data for DOI "+doc.getDOI(), ex);
        }
    }
    
    /**
     * The registered document is not returned here; any failure, including a parse error from the
     * stream, is logged and wrapped in RegistryException.
     */
    @Override
    public void register (RegistrationConfig config, InputStream is)
        throws RegistryException {
        try {
            Document doc = new DefaultDocument (is);
            registerDoc (config, doc);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Register document", ex);
            throw new RegistryException ("Register document", ex);
        }
    }

    @Override
    public Entity register (RegistrationConfig config, Object input)
        throws RegistryException {
        // A non-Document input throws IllegalArgumentException directly, without being wrapped in
        // RegistryException.
        if (!(input instanceof Document))
            throw new IllegalArgumentException ("Not an instance of Document");
        try {
            Document doc = (Document)input;
            return registerDoc (config, doc);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Document registration", ex);
            throw new RegistryException ("Document registration", ex);
        }
    }

    /**
     * Identity checks between old and doc track the match state: while old == doc nothing has
     * matched, and a match replaces doc with the stored record while old keeps the incoming data.
     * The final branch either creates a record with a new id or merges old into the matched
     * record.
     */
    protected Document registerDoc (RegistrationConfig conf, Document doc)
        throws Exception {
        if (conf == null) {
            throw new IllegalArgumentException
                ("Invalid Document configuration");
        }

        // Computed from the incoming document; the DOI-to-PubMed branch may replace it with the
        // PubMed record's checksum.
        String hash = getCheckSum (doc);
        logger.info("Registering doc hash="+hash
                    +" doi="+doc.getDOI()
                    +" pmid="+doc.getPubMedId());
        
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();

        Document old = doc;
        
        // A DOI match wins over every other lookup; only when the DOI is unknown and no PMID was
        // given is PubMed asked for a record by DOI.
        if (doc.getDOI() != null) {
            StringBinding.stringToEntry(doc.getDOI(), key);
            if (OperationStatus.SUCCESS ==
                xget (getIndex("DocumentDOI"), key, data)) {
                doc = entryToEntity(data, Document.class);
                // keep the old document for reference
            }
            // if not, let's try getting the PubMed record for the DOI
            else if (doc.getPubMedId() == null) {
                Document d = getPubMedDocumentByDOI (doc.getDOI());
                if (d != null) {
                    // Here the request document keeps its identity, gets a fresh id and the PubMed
                    // checksum, and the PubMed record becomes old, so the merge below copies
                    // PubMed fields into the request.
                    hash = getCheckSum (d); // only consider pubmed doc
                    // assign a new id to the request document
                    if (doc instanceof DefaultDocument)
                        ((DefaultDocument)doc).setId(getNextId(key));
                    doc.add("DocumentCheckSum", hash);
                    old = d; // keep the old document
                }
                else { // well, we don't find anything; so let's get the meta
                    // With no PubMed record, the request is enriched in place and stays unmatched,
                    // so the PMID and checksum lookups below still run.
                    getDOIMetaData (doc); // add meta data for the DOI
                }
            }
        }

        // if a stable PMID is found, we use that if there's nothing
        // so far
        if (old == doc && doc.getPubMedId() != null) {
            StringBinding.stringToEntry(doc.getPubMedId(), key);
            if (OperationStatus.SUCCESS ==
                xget (getIndex("DocumentPubMedId"), key, data)) {
                doc = entryToEntity(data, Document.class);
                // keep the old document for reference
            }
        }

        // if still no match, look up by checksum; for an empty document
        // use the content hash if available, otherwise the locations
        String contentHash = calcContentHash (doc);

        // A document with no descriptive fields would collide with every other empty document
        // under one checksum, so it is matched by content hash, or, without content, by the first
        // location found in the location index.
        if (old == doc) {
            if (hash.equals(EMPTY_DOC_HASH)) { // validate against contentHash
                if (contentHash == null) {
                    for (String loc : doc.getLocations ()) {
                        StringBinding.stringToEntry(loc, key);
                        if (OperationStatus.SUCCESS ==
                            xget (getIndex("DocumentLocation"), key, data)) {
                            doc = entryToEntity(data, Document.class);
                            break;
                        }
                    }
                }
                else {
                    StringBinding.stringToEntry(contentHash, key);
                    if (OperationStatus.SUCCESS ==
                        xget (getIndex("DocumentContentHash"), key, data)) {
                        doc = entryToEntity(data, Document.class);
                    }
                }
            }
            else {
                StringBinding.stringToEntry(hash, key);
                if (OperationStatus.SUCCESS ==
                    xget (getIndex("DocumentCheckSum"), key, data)) {
                    doc = entryToEntity(data, Document.class);
                }
            }
        }

        // Recorded whether the document is new or matched, so later registrations of the same
        // content can find it by content hash.
        if (contentHash != null) {
            doc.addContentHash(contentHash);
        }
        
        // No match: the data is copied into a new DefaultDocument with the next id and the
        // checksum, so future registrations can find it by checksum.
        if (old == doc) { // new doc
            DefaultDocument dd = new DefaultDocument (doc);
            dd.setId(getNextId(key));
            dd.add("DocumentCheckSum", hash);
            doc = dd;
        }
        else {
            // old doc
            // update content?
            if (old.getContent() != null && doc.getContent() == null) {
                doc.setContent(old.getContent(), old.getContentType());
                // The content hash is recomputed because the content was just copied in.
                doc.addContentHash(calcContentHash(doc));
            }
            // update title?
            if (old.getTitle() != null && doc.getTitle() == null) {
                doc.setTitle(old.getTitle());
            }
            // update abstract?
            if (old.getAbstract() != null && doc.getAbstract() == null) {
                doc.setAbstract(old.getAbstract());
            }
            // update journal?
            if (old.getJournal() != null && doc.getJournal() == null) {
                doc.setJournal(old.getJournal());
            }
            // update affiliation?
            if (old.getAffiliation() != null && doc.getAffiliation() == null) {
                doc.setAffiliation(old.getAffiliation());
            }
            // update volume?
            if (old.getVolume() != 0 && old.getVolume() != doc.getVolume()) {
                doc.setVolume(old.getVolume());
            }
            // update issue?
            if (old.getIssue() != 0 && old.getIssue() != doc.getIssue()) {
                doc.setIssue(old.getIssue());
            }
            
            // update the pmid in case the original request by DOI
            if (old.getPubMedId() != null && doc.getPubMedId() == null) {
                doc.setPubMedId(old.getPubMedId());
            }
            // update the DOI in case the original request by PMID
            if (old.getDOI() != null && doc.getDOI() == null) {
                doc.setDOI(old.getDOI());
            }

            doc.addKeyword(old.getKeywords());
            doc.addMeSH(old.getMeSHs());
            doc.addSubstance(old.getSubstances());
            doc.addLocation(old.getLocations());
            // merge authors
            for (String author : old.getAuthors())
                doc.addAuthor(author);
        }
        
        // now regardless we add the xref(s)
        doc.addXRef(conf.getXRefs());
        
        // Storing comes before indexing, so the queued document is the version that was written.
        xput (doc, key, data);
        enqueueIndexing (doc);
        
        return doc;
    }
    
    /**
     * Concatenates all values of CHECKSUM_FIELDS with no separators, then "Volume=vIssue=i"; for
     * example, only a title "A" with volume 3 and issue 2 hashes the string "AVolume=3Issue=2". It
     * returns an empty string if the digest cannot be computed.
     */
    protected static String getCheckSum (Document doc) {
        try {
            MessageDigest md = MessageDigest.getInstance ("MD5");
            StringBuilder sb = new StringBuilder ();
            for (String field : CHECKSUM_FIELDS) {
                for (String t : doc.get(field, new String[0]))
                    sb.append(t);
            }
            // little hack to include volume and issue
            sb.append("Volume="+doc.getVolume()+"Issue="+doc.getIssue());
            return calcCheckSum (md, sb.toString().getBytes());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "Can't calculate checksum for document", ex);
        }
        return "";
    }

    /**
     * Formats each digest byte as two lower-case hex digits, negative bytes included (-1 gives
     * "ff"), so MD5 yields 32 characters and SHA-1 yields 40.
     */
    protected static String calcCheckSum (MessageDigest md,
                                          byte[] content) {
        byte[] hash = md.digest(content);
        StringBuilder sb = new StringBuilder ();
        for (byte b : hash) {
            sb.append(String.format("%1$02x", b));
        }
        
        return sb.toString();
    }

    /**
     * Returns null for a document without content or if SHA-1 is unavailable; registerDoc and
     * ContentKeyCreator treat null as "no content key".
     */
    protected static String calcContentHash (Document doc) {
        byte[] content = doc.getContent();
        if (content != null) {
            try {
                String hash = calcCheckSum (MessageDigest.getInstance ("SHA-1"),
                                            content);
                return hash;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Can't create content index for document "
                           +doc.getId(), ex);
            }
        }
        return null;
    }
}
