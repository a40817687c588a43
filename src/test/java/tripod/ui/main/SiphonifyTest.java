package tripod.ui.main;

import static tripod.ui.main.EditingAppDriver.*;

import org.junit.BeforeClass;

/**
 * Siphonify's jobs, started as "LaunchSiphonify" with no home, on the home it is set up to use.
 */
public class SiphonifyTest extends StereoFilterAppTest {
    @BeforeClass
    public static void start () throws Exception {
        launch (Siphonify.class, () -> LaunchSiphonify.main(new String[0]));
    }
}
