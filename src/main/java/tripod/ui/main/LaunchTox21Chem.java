/*
 * Entry point that passes Tox21Chem, the logo resource path and the arguments to LaunchApp and
 * runs it.
 */
package tripod.ui.main;

public class LaunchTox21Chem extends LaunchApp {
    public LaunchTox21Chem (String[] argv) {
	super (Tox21Chem.class, "resources/tox21_logo.png", argv);
    }

    public static void main (String[] argv) {
	new LaunchTox21Chem (argv).execute();
    }
}
