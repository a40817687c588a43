package tripod.ui.main;

import static tripod.ui.main.EditingAppDriver.*;

import org.junit.BeforeClass;

/**
 * MLBD's jobs, started as "LaunchMLBD" with no home, on the home it is set up to use; MLBD has no
 * built-in filters and no renaming in place.
 */
public class MLBDTest extends EditingAppTest {
    @BeforeClass
    public static void start () throws Exception {
        launch (MLBD.class, () -> LaunchMLBD.main(new String[0]));
    }
}
