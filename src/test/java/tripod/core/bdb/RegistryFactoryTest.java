package tripod.core.bdb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import testutil.Console;

/**
 * The program that prints the name a registry is served under, for its interface and for its
 * implementation.
 */
public class RegistryFactoryTest {
    @Test
    public void registryNamesArePrinted () throws Exception {
        String out = Console.run(() -> RegistryFactory.main(new String[0]));
        assertEquals("DataSourceRegistry\nDataSourceRegistry\n", out);
    }
}
