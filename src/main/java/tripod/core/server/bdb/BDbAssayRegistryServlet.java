/*
 * Serves assay registration. init binds a BDbAssayRegistry, and each of the three
 * registerPubChemAssays overloads refuses read-only callers before passing its arguments unchanged
 * to that registry.
 */
package tripod.core.server.bdb;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbAssayRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbAssayRegistryServlet extends BDbEntityRegistryServlet
    implements AssayRegistry {
    
    protected BDbAssayRegistryServlet () {
    }
    
    public BDbAssayRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // This must run before any register call, since the casts to AssayRegistry below assume
        // the registry installed here.
        super.init(config, BDbAssayRegistry.class);
    }

    public Assay[] registerPubChemAssays (String[] xrefs, int... aids)
        throws RegistryException {
        // The permission check comes first in every overload, so a denied call never reaches the
        // registry and returns no array.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((AssayRegistry)getRegistry())
            .registerPubChemAssays(xrefs, aids);
    }
    
    public Assay[] registerPubChemAssays 
        (String[] xrefs, String... aids) throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((AssayRegistry)getRegistry())
            .registerPubChemAssays(xrefs, aids);
    }
    
    /**
     * This overload passes on only the cross-references, with no assay ids.
     */
    public Assay[] registerPubChemAssays (String[] xrefs)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((AssayRegistry)getRegistry()).registerPubChemAssays(xrefs);
    }
}
