/*
 * Checks that a client logged in as guest can read back a collection created through the shared
 * server's registry. It also checks that creating a collection or registering a compound throws a
 * RegistryException whose message is exactly "Not sufficient permission".
 */
package tripod.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import testutil.Server;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A client whose credential may only read, on a server that may write.
 */
public class GuestTest {
    @Test
    public void guestReadsButIsRefusedWrites () throws Exception {
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("guest can read", XRef.Type.Collection);
        DataSourceLocator guest = Server.locator("guest");
        XRefRegistry xreg = guest.getRegistry(XRefRegistry.class);
        // Read back by id through the guest's registry; the empty array only gives the element
        // type of the result.
        assertEquals("guest can read", xreg.getEntities(new XRef[0], x.getId())[0].getName());

        try {
            xreg.createXRef("guest wrote", XRef.Type.Collection);
            // fail sits inside the try, so reaching it means the write went through.
            fail ("a guest made a collection");
        }
        catch (RegistryException ex) {
            assertEquals("Not sufficient permission", ex.getMessage());
        }
        try {
            guest.getRegistry(CompoundRegistry.class)
                .register(new CompoundRegistrationConfig (x), "CCSCC diethyl sulfide");
            fail ("a guest registered a compound");
        }
        catch (RegistryException ex) {
            assertEquals("Not sufficient permission", ex.getMessage());
        }
    }
}
