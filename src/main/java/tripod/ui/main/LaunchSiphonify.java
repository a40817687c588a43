package tripod.ui.main;

public class LaunchSiphonify extends LaunchApp {
    // Launch Siphonify w/ resource path to splash
    public LaunchSiphonify (String[] argv) {
        // The app class and the splash resource path are passed to LaunchApp.
        super (Siphonify.class, "resources/siphonify_splash2.png", argv);
    }
    
    public static void main (String[] argv) {
	new LaunchSiphonify (argv).execute();
    }
}
