/*
 * Registers a project with an external id, a grant and two assays through the shared test server.
 * It fetches the project by id and checks its fields, the collection size, and text search by
 * grant and by external id.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import testutil.Server;
import tripod.core.DefaultProject;
import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A project registered through the server.
 */
public class ProjectRegistryTest {
    @Test
    public void projectIsRegisteredFetchedAndFound () throws Exception {
        ProjectRegistry reg = Server.registry(ProjectRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("projects", XRef.Type.Collection);
        DefaultProject p = new DefaultProject ();
        p.setExtId("PRJ-TEST-1");
        p.setName("Probe project for an example enzyme");
        // The grant is stored under the "ProjectGrant" key and is searched below through the
        // "grant:" field.
        p.add("ProjectGrant", "R01-TEST-0001");
        p.addAssays("1000", "1001");
        String id = reg.register(new RegistrationConfig (x), p).getId();

        // Fetched by the id returned from registration.
        Project stored = reg.getEntities(new Project[0], id)[0];
        assertEquals("PRJ-TEST-1", stored.getExtId());
        // Assays are expected in the order they were added.
        assertArrayEquals(new String[]{"1000", "1001"}, stored.getAssays());
        assertEquals(1, reg.getSize(x));
        // Both field searches must find the same project; the helper retries until it is indexed.
        assertEquals(id, Registries.search
                     (reg, "grant:R01-TEST-0001", new Project[0])[0].getId());
        assertEquals(id, Registries.search(reg, "xid:PRJ-TEST-1", new Project[0])[0].getId());
    }
}
