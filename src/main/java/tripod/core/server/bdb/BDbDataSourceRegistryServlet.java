/*
 * Looks up data sources. init binds a BDbDataSourceRegistry, and the lookup by key and the two
 * array lookups delegate to it with no role check.
 */
package tripod.core.server.bdb;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.DataSource;
import tripod.core.DataSourceRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbDataSourceRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbDataSourceRegistryServlet extends BDbEntityRegistryServlet
    implements DataSourceRegistry {
    
    protected BDbDataSourceRegistryServlet () {
    }

    public BDbDataSourceRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }
    
    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbDataSourceRegistry.class);
    }
    
    /**
     * This returns a single source for a key, whereas the overloads below return arrays, one
     * taking a name and one taking no argument.
     */
    public DataSource getDataSource (String key) throws RegistryException {
        return ((DataSourceRegistry)getRegistry()).getDataSource(key);
    }
    
    public DataSource[] getDataSources (String name)
        throws RegistryException {
        return ((DataSourceRegistry)getRegistry()).getDataSources(name);
    }
    
    /**
     * The no-argument form asks the registry for its whole set of sources.
     */
    public DataSource[] getDataSources () throws RegistryException {
        return ((DataSourceRegistry)getRegistry()).getDataSources();
    }
}
