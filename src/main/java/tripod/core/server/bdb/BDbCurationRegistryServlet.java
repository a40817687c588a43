/*
 * Binds a BDbCurationRegistry at init and offers one read, getCurators, which passes straight
 * through with no role check.
 */
package tripod.core.server.bdb;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbCurationRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbCurationRegistryServlet extends BDbEntityRegistryServlet 
    implements CurationRegistry {
    
    protected BDbCurationRegistryServlet () {
    }
    
    public BDbCurationRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbCurationRegistry.class);
    }
    
    public Curation.Curator[] getCurators () throws RegistryException {
        // The cast holds only after init has installed the curation registry; the array is
        // returned as the registry gives it.
        return ((CurationRegistry)getRegistry()).getCurators();
    }
}
