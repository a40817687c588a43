/*
 * Registration settings for assays; each public constructor passes its cross-reference strings or
 * existing config straight to RegistrationConfig.
 */
package tripod.core;

public class AssayRegistrationConfig extends RegistrationConfig {
    private static final long serialVersionUID = -269210236912852472L;

    protected AssayRegistrationConfig () {}
    public AssayRegistrationConfig (String... xrefs) {
        super (xrefs);
    }

    public AssayRegistrationConfig (RegistrationConfig config) {
        super (config);
    }

}
