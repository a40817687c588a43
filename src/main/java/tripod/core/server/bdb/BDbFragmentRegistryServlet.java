/*
 * Gives read access to fragment skeletons. init binds a BDbFragmentRegistry, and the count and the
 * skeleton map come straight from it with no role check.
 */
package tripod.core.server.bdb;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.FragmentRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbFragmentRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbFragmentRegistryServlet extends BDbEntityRegistryServlet 
    implements FragmentRegistry {

    protected BDbFragmentRegistryServlet () {
    }

    public BDbFragmentRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }
    
    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbFragmentRegistry.class);
    }

    public int getSkeletonCount () throws RegistryException {
        return ((FragmentRegistry)getRegistry()).getSkeletonCount();
    }
    
    public Map<String, Integer> getSkeletons (int skip, int top)
        throws RegistryException {
        // skip and top are forwarded unchanged and not range-checked here, so negative or
        // oversized values reach the registry as they were given.
        return ((FragmentRegistry)getRegistry()).getSkeletons(skip, top);
    }
}
