/*
 * Registration settings for clinical trials, built from cross-reference strings, XRef objects or
 * an existing RegistrationConfig, each passed straight to the superclass constructor; the
 * protected constructor takes no arguments.
 */
package tripod.core;

public class ClinicalTrialRegistrationConfig extends RegistrationConfig {
    private static final long serialVersionUID = -269210236912852472L;

    protected ClinicalTrialRegistrationConfig () {}
    public ClinicalTrialRegistrationConfig (String... xrefs) {
        super (xrefs);
    }

    public ClinicalTrialRegistrationConfig (XRef... xrefs) {
        super (xrefs);
    }
    
    public ClinicalTrialRegistrationConfig (RegistrationConfig config) {
        super (config);
    }

}
