/*
 * Registers documents. init binds a BDbDocumentRegistry, and both registerPubMedDocuments
 * overloads, one taking numeric ids and one taking a string map, check the caller's roles before
 * delegating.
 */
package tripod.core.server.bdb;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbDocumentRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbDocumentRegistryServlet extends BDbEntityRegistryServlet 
    implements DocumentRegistry {
    
    protected BDbDocumentRegistryServlet () {
    }

    public BDbDocumentRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }
    
    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbDocumentRegistry.class);
    }
    
    public Document[] registerPubMedDocuments
        (String[] xrefs, long... medIds) throws RegistryException {
        // A read-only caller is stopped here with a RegistryException, before any id reaches the
        // registry.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((DocumentRegistry)getRegistry())
            .registerPubMedDocuments(xrefs, medIds);
    }

    /**
     * The keyword map is passed on as given; nothing here inspects it or treats an empty map
     * specially.
     */
    public Document[] registerPubMedDocuments
        (String[] xrefs, Map<String, String> keywords)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((DocumentRegistry)getRegistry())
            .registerPubMedDocuments(xrefs, keywords);
    }
}
