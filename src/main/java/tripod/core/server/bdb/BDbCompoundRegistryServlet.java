/*
 * Serves compound registration and search. init binds a BDbCompoundRegistry, and the three
 * registerPubChemCompounds overloads refuse read-only callers before delegating. The two find
 * methods pass their queries straight through and return the registry's stream.
 */
package tripod.core.server.bdb;

import java.io.InputStream;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Assay;
import tripod.core.Compound;
import tripod.core.CompoundQuery;
import tripod.core.CompoundRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbCompoundRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbCompoundRegistryServlet extends BDbEntityRegistryServlet
    implements CompoundRegistry {
    private static final Logger logger = Logger.getLogger
        (BDbCompoundRegistryServlet.class.getName());
    
    protected BDbCompoundRegistryServlet () {
    }
    
    public BDbCompoundRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // The casts to CompoundRegistry in every method below depend on the registry class
        // installed here.
        super.init(config, BDbCompoundRegistry.class);
    }

    // registration routines
    public int registerPubChemCompounds(String[] xrefs, Assay... assays)
        throws RegistryException {
        // The permission is checked before delegation, so a read-only caller gets a
        // RegistryException and no count.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((CompoundRegistry)getRegistry())
            .registerPubChemCompounds(xrefs, assays);
    }
    
    public int registerPubChemCompounds (String[] xrefs, String aid)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((CompoundRegistry)getRegistry())
            .registerPubChemCompounds(xrefs, aid);
    }
    
    /**
     * The first two overloads return a count from the registry, while this one, which takes
     * numeric ids, returns the registered Compound objects.
     */
    public Compound[] registerPubChemCompounds (String[] xrefs, long... cids)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((CompoundRegistry)getRegistry())
            .registerPubChemCompounds(xrefs, cids);
    }
    
    /**
     * Searches make no role check; the stream comes back from the registry as it is, and reading
     * it is left to the caller.
     */
    public InputStream findCompounds (CompoundQuery query) 
        throws RegistryException {
        return ((CompoundRegistry)getRegistry()).findCompounds
            (query);
    }

    /**
     * The synonym terms go to the registry unchanged, including an empty varargs array.
     */
    public InputStream findCompoundsBySynonym (String... terms)
        throws RegistryException {
        return ((CompoundRegistry)getRegistry()).findCompoundsBySynonym
            (terms);
    }
}
