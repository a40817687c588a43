package tripod.ui.main;

public class LaunchNPCBrowser extends LaunchApp {
    // Launch Browser w/ resource path to splash
    public LaunchNPCBrowser (String[] argv) {
        // The app class and the splash resource path are passed to LaunchApp.
        super (NPCBrowser.class, "resources/npc_splash2.png", argv);
    }
    
    public static void main (String[] argv) {
	new LaunchNPCBrowser (argv).execute();
    }
}
