/*
 * Stores project entities in a Berkeley DB backed registry and adds their source, grant, category
 * and external id to the search index. register assigns an id when one is missing, attaches the
 * config's xrefs, stores the project and queues it for indexing. getIndexingText and
 * indexEntityFields then read the project's properties, and getSearchIndexAnalyzer keeps the
 * exact-match fields as single tokens at query time.
 */
package tripod.core.bdb;

import com.sleepycat.je.DatabaseEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import tripod.core.DefaultProject;
import tripod.core.Entity;
import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

public class BDbProjectRegistry extends BDbEntityRegistry
    implements ProjectRegistry {

    private static final Logger logger = Logger.getLogger
	(BDbProjectRegistry.class.getName());

    /**
     * Lucene field names written by indexEntityFields; the values come from the ProjectSource,
     * ProjectGrant and ProjectCategory properties.
     */
    protected static final String FieldIndexSource = "source";
    protected static final String FieldIndexGrant = "grant";
    protected static final String FieldIndexCategory = "cat";

    private static final int VERSION = 1;
    private static final String RegistryName = "ProjectRegistry";
	
    protected BDbProjectRegistry () {
	// package access constructor
    }

    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () {
	return DefaultProject.class;
    }
    /**
     * No secondary database indexes are added beyond the base class's.
     */
    protected void initCustomIndexes() throws Exception {}
	
    /**
     * Non-Project input fails before the try. A missing id is set in place on a DefaultProject, or
     * on a new DefaultProject copy otherwise, so the returned object may not be the input. A null
     * config skips the xrefs.
     */
    @Override
	public Entity register(RegistrationConfig config, Object input)
    	throws RegistryException {

    	if (!(input instanceof Project)) {
    		throw new RegistryException ("Input is not of type Project!");
    	}
    	Project proj = (Project) input;

    	try {	  	    
    		DatabaseEntry key = new DatabaseEntry ();
    	    DatabaseEntry data = new DatabaseEntry ();
    	    
		    String entId = proj.getId();
		    if (entId == null) {
		    	if (proj instanceof DefaultProject) {
		    		((DefaultProject) proj).setId(getNextId());
		    	} else {
		    		DefaultProject dp = new DefaultProject(proj);
			    	dp.setId(getNextId());
			    	proj = dp;
		    	}
		    } 
		    
		    if (config != null)
       			proj.addXRef(config.getXRefs());
       		
       		xput (proj, key, data);
       		enqueueIndexing(proj);
       		return proj;
        }
        catch (Exception ex) {
		    logger.log (Level.SEVERE, "Project registration", ex);
		    throw new RegistryException ("Project registration", ex);
		}
	}

    /**
     * The set removes duplicates across the base terms and every value of the three project
     * properties; an absent property adds nothing.
     */
    protected Collection<String> getIndexingText (Entity proj) {
   		Set<String> terms = new HashSet<String>();
   		terms.addAll(super.getIndexingText(proj));
   		
   		String[] fields = new String[] {
   				"ProjectSource",
   				"ProjectGrant",
   				"ProjectCategory"
   		};
   	
   		for (String field : fields) {
   			 for (String t : proj.get(field, new String[0]))
   				 terms.add(t);
       	}
   		
   		return terms;
    }
    
	protected Analyzer getSearchIndexAnalyzer() {
		PerFieldAnalyzerWrapper anal =(PerFieldAnalyzerWrapper)
			super.getSearchIndexAnalyzer();

		// xid, cat and grant are indexed unanalyzed, so queries on them also stay one token;
		// source is analyzed and uses the base analyzer.
		anal.addAnalyzer("xid",
		         new KeywordAnalyzer());
		anal.addAnalyzer(FieldIndexCategory,
                new KeywordAnalyzer());
		anal.addAnalyzer(FieldIndexGrant,
                new KeywordAnalyzer());

		return anal;
	}
	
	protected void indexEntityFields(Document doc, Entity entity) {
		super.indexEntityFields(doc, entity);
		
		if (!(entity instanceof Project)) {
			return;
		}
		
		Project proj = (Project) entity;
		
		String xid = proj.getExtId();	
		if (xid != null) {
	        doc.add(new Field("xid",
	        		xid, Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
	    }

		String source = (String) proj.get("ProjectSource");		
		if (source != null) {
	        doc.add(new Field(BDbProjectRegistry.FieldIndexSource,
	        		source, Field.Store.NO, Field.Index.ANALYZED));
	    }
		
		String cat = (String) proj.get("ProjectCategory");
		if (cat != null) {
	        doc.add(new Field(BDbProjectRegistry.FieldIndexCategory,
	        		cat, Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
	    }
		
		// Each grant becomes its own grant field, so a project with two grants can be found by
		// either exact value.
		String[] grants = proj.get("ProjectGrant", new String[0]);	
		for (String g : grants) {
			doc.add(new Field(BDbProjectRegistry.FieldIndexGrant, 
					g, Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));	
		}
	}
}
