/*
 * Exposes the three target-registration calls of TargetRegistry through a servlet. Each call first
 * throws a RegistryException when isReadOnly is true, and otherwise hands its arguments unchanged
 * to the registry held by the base class. The casts to TargetRegistry depend on that registry
 * being one, which init arranges by naming BDbTargetRegistry.
 */
package tripod.core.server.bdb;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.bdb.BDbTargetRegistry;
import tripod.core.server.LocalDataSourceConfig;

/**
 * Servlet front end for TargetRegistry. Every registration needs write permission.
 */
@SuppressWarnings("serial")
public class BDbTargetRegistryServlet extends BDbEntityRegistryServlet 
    implements TargetRegistry {
    
    protected BDbTargetRegistryServlet () {
    }
    
    public BDbTargetRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // Naming BDbTargetRegistry here is what makes the TargetRegistry casts in the methods
        // below succeed.
        super.init(config, BDbTargetRegistry.class);
    }
    
    public Target[] registerUniProtTargets (String[] accessionIds, 
                                            String... xrefs)
        throws RegistryException {
        // The check comes before any registry call, so a read-only servlet registers nothing and
        // the registry never sees the request.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((TargetRegistry)getRegistry())
            .registerUniProtTargets(accessionIds, xrefs);
    }

    public Target[] registerUniProtTargetsByPDB (String[] pdbIds, 
                                                 String... xrefs)
        throws RegistryException {
        // Same gate as above; the PDB ids go to the registry as given.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((TargetRegistry)getRegistry())
            .registerUniProtTargetsByPDB(pdbIds, xrefs);
    }

    public Target[] registerUniProtTargets (String[] accessionIds, 
                                            Map<String, String> ids)
        throws RegistryException {
        // Same gate; this overload takes a map of extra ids instead of the varargs xrefs.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((TargetRegistry)getRegistry())
            .registerUniProtTargets(accessionIds, ids);
    }
}
