/*
 * Pathway registration settings with no fields of their own; each public constructor passes its
 * xref ids, xref objects or source config to the superclass.
 */
package tripod.core;

public class PathwayRegistrationConfig extends RegistrationConfig {
    private static final long serialVersionUID = -269210236912852472L;

    protected PathwayRegistrationConfig () {
    }

    public PathwayRegistrationConfig (String... xrefs) {
        super (xrefs);
    }

    public PathwayRegistrationConfig (XRef... xrefs) {
        super (xrefs);
    }

    public PathwayRegistrationConfig (RegistrationConfig config) {
        super (config);
    }
}
