package tripod.core;

import java.io.InputStream;
import java.util.Map;

public interface ClinicalTrialRegistry extends EntityRegistry {
    
    /**
     * register clinical trial records by clinical trial id
     * @param ids the array of clinical trials ID
     */
    public ClinicalTrial[] registerClinicalTrialGov(String[] ids, String... xrefs) throws Exception ;
    
    /**
     * Reads from the stream and returns a single trial, unlike the array-returning overload.
     */
    public ClinicalTrial registerClinicalTrialGov(String[] ids, InputStream stream) throws Exception ;
    
    /**
     * Values are arrays, so one key can map to several strings.
     */
    public void setCompoundMap(Map<String, String[]> compoundMap) ;

}
