/*
 * Serves clinical-trial registration. init binds a BDbClinicalTrialRegistry, both
 * registerClinicalTrialGov overloads refuse read-only callers before delegating, and
 * setCompoundMap hands its map straight to the registry.
 */
package tripod.core.server.bdb;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbClinicalTrialRegistry;
import tripod.core.server.LocalDataSourceConfig;

@SuppressWarnings("serial")
public class BDbClinicalTrialRegistryServlet extends BDbEntityRegistryServlet
    implements ClinicalTrialRegistry {
    
    protected BDbClinicalTrialRegistryServlet () {
    }
    
    public BDbClinicalTrialRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        super.init(config, BDbClinicalTrialRegistry.class);
    }
    
    /**
     * The method is declared to throw Exception, but a denied caller still gets a
     * RegistryException; any other failure is whatever the registry throws.
     */
    public ClinicalTrial[] registerClinicalTrialGov
        (String[] xrefs, String... ctids) throws Exception {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((ClinicalTrialRegistry)getRegistry())
            .registerClinicalTrialGov(xrefs, ctids);
    }
    
    /**
     * The stream is passed on without being read here, so reading it is left to the registry.
     */
    public ClinicalTrial registerClinicalTrialGov
        (String[] xrefs, InputStream is) throws Exception {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        
        return ((ClinicalTrialRegistry)getRegistry()).registerClinicalTrialGov
            (xrefs, is);
    }
    
    /**
     * Unlike the register methods, this call makes no read-only check and is passed on whatever
     * the caller's roles are.
     */
    public void setCompoundMap (Map<String, String[]> map) {
        ((ClinicalTrialRegistry)getRegistry()).setCompoundMap(map);
    }

}
