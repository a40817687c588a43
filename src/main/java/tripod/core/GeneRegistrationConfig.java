/*
 * Gene registration settings with no fields of their own; each public constructor passes its xref
 * ids, xref objects or source config to the superclass.
 */
package tripod.core;

public class GeneRegistrationConfig extends RegistrationConfig {
    private static final long serialVersionUID = -269210236912852472L;

    protected GeneRegistrationConfig () {
    }

    public GeneRegistrationConfig (String... xrefs) {
        super (xrefs);
    }

    public GeneRegistrationConfig (XRef... xrefs) {
        super (xrefs);
    }

    public GeneRegistrationConfig (RegistrationConfig config) {
        super (config);
    }
}
