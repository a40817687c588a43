/*
 * Checks a curation registry in two ways: through the shared test server, and through a Berkeley
 * DB JE store opened directly from a temporary directory. Curations built by the helper are
 * registered, fetched by id, found by text search and listed by curator; the search helper retries
 * until the index is committed. A long loop registers curations that have no curator or session
 * and checks that each reply carries the value that was sent. The last test deletes the curator
 * secondary database from the JE environment, then reopens the registry and expects the curator
 * list to be built again from the stored curations.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import org.junit.Test;
import testutil.Server;
import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DefaultCuration;
import tripod.core.server.LocalDataSourceConfig;

/**
 * Curations registered through the server and the distinct curators they name.
 */
public class CurationRegistryTest {
    /**
     * Builds a curation with one "Name" entry that carries the given comment. The session id is
     * "session-" plus the curator's first letter, so two curations by one curator share a session;
     * an empty curator name would throw from charAt.
     */
    static Curation curation (String curator, String comment) {
        DefaultCuration c = new DefaultCuration ();
        c.getCurator().setName(curator);
        c.getCurator().setAffiliation("Curation Test Lab");
        c.addCuration("Name").setComments(comment);
        c.getSession().setSessionId("session-"+curator.charAt(0));
        return c;
    }

    static List<String> names (Curation.Curator[] curators) {
        List<String> names = new ArrayList<String>();
        for (Curation.Curator c : curators) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    public void curationsAreRegisteredFoundAndTheirCuratorsListedOnce () throws Exception {
        CurationRegistry reg = Server.registry(CurationRegistry.class);
        // The config is null; the returned entity carries the new id.
        String id = reg.register(null, curation ("Ann Curator", "misspelt"))
            .getId();
        // A second curation by the same curator with a different comment, so that curator appears
        // in two stored curations.
        reg.register(null, curation ("Ann Curator", "corrected"));

        // Fetching by the first id must return the first comment, not the one registered after it.
        Curation c = reg.getEntities(new Curation[0], id)[0];
        assertEquals("Ann Curator", c.getCurator().getName());
        assertEquals("misspelt", c.getEntry("Name").getComments());
        assertEquals(id, Registries.search(reg, "entry:misspelt", new Curation[0])[0].getId());
        List<String> names = names (reg.getCurators());
        // When the name sits at a single position i, the value is i+1-i = 1; a duplicate fails the
        // check, for example positions 0 and 2 give 0+1-2 = -1. The list's text is the failure
        // message.
        assertEquals(names.toString(), 1, names.indexOf("Ann Curator")+1
                     - names.lastIndexOf("Ann Curator"));
    }

    @Test
    public void curationsWithoutCuratorOrSessionAreSentBackWhileTheyAreIndexed ()
        throws Exception {
        CurationRegistry reg = Server.registry(CurationRegistry.class);
        // Each pass registers a curation with neither curator nor session, and the reply must hold
        // the value that was sent; the 5000 passes make a race between indexing and the reply
        // likely to show.
        for (int i = 0; i < 5000; ++i) { // the indexer's reads once raced the reply
            DefaultCuration c = new DefaultCuration ();
            c.addCuration("Name").setNewValue("name "+i);
            assertEquals("name "+i, ((Curation)reg.register(null, c))
                         .getEntry("Name").getNewValue());
        }
    }

    @Test
    public void curatorIndexIsFilledFromCurationsStoredWithoutIt () throws Exception {
        Server.manager(); // the server's XRef registry, which every registry uses
        // A new temporary directory, so this store holds only what this test writes.
        LocalDataSourceConfig config = new LocalDataSourceConfig
            (Files.createTempDirectory("curations").toFile());
        BDbCurationRegistry reg = new BDbCurationRegistry ();
        reg.init(config);
        reg.register(null, curation ("Bea Curator", "checked"));
        // Closed first, so the registry no longer has the store open when its environment is
        // opened by hand below.
        reg.close();
        // a store written before it had the curator index
        EnvironmentConfig ec = new EnvironmentConfig ();
        ec.setTransactional(true);
        Environment env = new Environment
            (new File (config.getLocalStore(), reg.getName()), ec);
        // Drops the curator index database, named "#" plus the registry name plus ".Curator", and
        // leaves the curations in place.
        env.removeDatabase(null, "#"+reg.getName()+".Curator");
        env.close();

        reg = new BDbCurationRegistry ();
        // Reopening over the same directory must fill the missing index from the stored curation,
        // so Bea appears.
        reg.init(config);
        try {
            assertEquals("[Bea Curator]", names (reg.getCurators()).toString());
        }
        finally {
            // Closed in finally, so the store is released even when the assertion fails.
            reg.close();
        }
    }
}
