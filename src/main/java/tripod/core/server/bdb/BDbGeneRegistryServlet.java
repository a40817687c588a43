/*
 * Registers genes. init binds a BDbGeneRegistry, and both registerEntrezGenes overloads, one
 * taking id strings and one taking a string map, refuse read-only callers before delegating to it.
 */
package tripod.core.server.bdb;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbGeneRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbGeneRegistryServlet extends BDbEntityRegistryServlet 
    implements GeneRegistry {
    
    protected BDbGeneRegistryServlet () {
    }
    
    public BDbGeneRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbGeneRegistry.class);
    }
    
    public Gene[] registerEntrezGenes (String[] xrefs, String... geneIds)
        throws RegistryException {
        // A denied caller gets a RegistryException here, so no gene ids reach the registry.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((GeneRegistry)getRegistry())
            .registerEntrezGenes(xrefs, geneIds);
    }
    
    /**
     * The map goes to the registry as given; nothing here inspects its keys or values.
     */
    public Gene[] registerEntrezGenes (String[] xrefs, Map<String, String> genes)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((GeneRegistry)getRegistry())
            .registerEntrezGenes(xrefs, genes);
    }
}
