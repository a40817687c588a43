/*
 * Disease-specific subtype of RegistrationConfig. Its constructors pass xref names, XRef objects
 * or an existing config directly to the superclass, and it adds no state of its own.
 */
package tripod.core;

public class DiseaseRegistrationConfig extends RegistrationConfig {
	private static final long serialVersionUID = -269210236912852472L;

	protected DiseaseRegistrationConfig () {}
	
	public DiseaseRegistrationConfig (String... xrefs) {
		super (xrefs);
	}
	
	public DiseaseRegistrationConfig (XRef... xrefs) {
		super (xrefs);
	}
	
	public DiseaseRegistrationConfig (RegistrationConfig config) {
		super (config);
	}
}
