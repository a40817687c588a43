/*
 * Registers diseases from input streams. init binds a BDbDiseaseRegistry, and the two register
 * methods refuse read-only callers before giving the cross-references and stream to the registry.
 */
package tripod.core.server.bdb;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Disease;
import tripod.core.DiseaseRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbDiseaseRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbDiseaseRegistryServlet extends BDbEntityRegistryServlet 
    implements DiseaseRegistry {
    
    protected BDbDiseaseRegistryServlet () {
    }
    
    public BDbDiseaseRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // This must run first, because the casts to DiseaseRegistry rely on the registry class set
        // here.
        super.init(config, BDbDiseaseRegistry.class);
    }
    
    public Disease[] registerWikipediaDiseases (String[] xrefs, InputStream is)
        throws RegistryException {
        // The check runs before the stream is handed over, so on a denied call the registry never
        // reads the stream.
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((DiseaseRegistry)getRegistry())
            .registerWikipediaDiseases(xrefs, is);
    }

    public Disease[] registerOmimDiseases (String[] xrefs, InputStream is)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((DiseaseRegistry)getRegistry())
            .registerOmimDiseases(xrefs, is);
    }
}
