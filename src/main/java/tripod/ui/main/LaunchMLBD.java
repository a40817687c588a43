/*
 * Program entry point: main passes the command-line arguments to LaunchApp, which shows the splash
 * and launches MLBD.
 */
package tripod.ui.main;

public class LaunchMLBD extends LaunchApp {
    public LaunchMLBD (String[] argv) {
        super (MLBD.class, "resources/mlbd_splash.png", argv);
    }

    public static void main (String[] argv) {
        new LaunchMLBD (argv).execute();
    }
}
