package tripod.ui.main;

import static tripod.ui.main.EditingAppDriver.*;

import org.junit.BeforeClass;

/**
 * Tox21Chem's jobs, started as "LaunchTox21Chem" with no home, on the home it is set up to use.
 */
public class Tox21ChemTest extends StereoFilterAppTest {
    @BeforeClass
    public static void start () throws Exception {
        launch (Tox21Chem.class, () -> LaunchTox21Chem.main(new String[0]));
    }
}
