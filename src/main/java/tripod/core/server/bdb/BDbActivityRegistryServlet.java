/*
 * Exposes the activity registry through the servlet layer. init binds a BDbActivityRegistry
 * through the base servlet, the three reads go straight to it, and the one write checks the
 * caller's roles first.
 */
package tripod.core.server.bdb;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Activity;
import tripod.core.ActivityRegistrationConfig;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbActivityRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbActivityRegistryServlet extends BDbEntityRegistryServlet
    implements ActivityRegistry {
    
    protected BDbActivityRegistryServlet () {
    }
    
    public BDbActivityRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // The class passed here decides what getRegistry returns, so every cast to
        // ActivityRegistry below depends on this call having run first.
        super.init(config, BDbActivityRegistry.class);
    }

    public InputStream getActivityStream (String aid)
        throws RegistryException {
        // Reads make no role check, so any request that got past the session-header test in
        // service can stream, count or fetch activities.
        return ((ActivityRegistry)getRegistry()).getActivityStream(aid);
    }
    
    public int getActivityCount (String aid) throws RegistryException {
        return ((ActivityRegistry)getRegistry()).getActivityCount(aid);
    }
    
    public Activity[] getActivities (String aid) throws RegistryException {
        return ((ActivityRegistry)getRegistry()).getActivities(aid);
    }
    
    public void registerPubChemActivities 
        (ActivityRegistrationConfig config,
         Assay... assays) throws RegistryException {
        // A read-only caller is refused here, before the registry is touched, so nothing is
        // registered for it.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        ((ActivityRegistry)getRegistry())
            .registerPubChemActivities(config, assays);
    }
}
