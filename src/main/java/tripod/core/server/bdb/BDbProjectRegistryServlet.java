/*
 * Only binds a BDbProjectRegistry at init; every other method it offers is inherited from the base
 * servlet, whose write methods carry the read-only checks.
 */
package tripod.core.server.bdb;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.ProjectRegistry;
import tripod.core.bdb.BDbProjectRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbProjectRegistryServlet extends BDbEntityRegistryServlet
    implements ProjectRegistry {
    
    protected BDbProjectRegistryServlet () {
    }
    
    public BDbProjectRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbProjectRegistry.class);
    }
}
