/*
 * Registers pathways. init binds a BDbPathwayRegistry, and both registerWikiPathway overloads, one
 * taking id strings and one taking a stream, check the caller's roles before delegating.
 */
package tripod.core.server.bdb;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Pathway;
import tripod.core.PathwayRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbPathwayRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbPathwayRegistryServlet extends BDbEntityRegistryServlet 
    implements PathwayRegistry {
    
    protected BDbPathwayRegistryServlet () {
    }
    
    public BDbPathwayRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbPathwayRegistry.class);
    }
    
    /**
     * The method is declared to throw Exception, but the permission failure is a
     * RegistryException; this id overload returns an array, while the stream overload returns a
     * single Pathway.
     */
    public Pathway[] registerWikiPathway
        (String[] xrefs, String... ids) throws Exception {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((PathwayRegistry)getRegistry()).registerWikiPathway(xrefs, ids);
    }
    
    public Pathway registerWikiPathway (String[] xrefs, InputStream is)
        throws Exception {
        // The stream is handed on unread, so reading it is left to the registry.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return ((PathwayRegistry)getRegistry()).registerWikiPathway(xrefs, is);
    }
}
