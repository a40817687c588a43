/*
 * Starts a second server process in its own temporary home before the tests run, and forcibly ends
 * it after they finish. A client data source for that server carries the tripod user's password.
 * The first test writes entries to both servers and registers the second with the shared server's
 * manager. It then syncs, checking that structures already present locally are not duplicated,
 * that a compound only the second server has becomes searchable, and that both collections exist.
 * The second test checks that unregistering removes the source. Helpers turn entity streams and
 * arrays into id lists and count an id in them.
 */
package tripod.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DataSourceRegistry;
import tripod.core.DefaultDataSource;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.server.DataSourceManager;

/**
 * A second server, as its users start it, registered with the shared one and imported into it.
 */
public class DataSourcesTest {
    /**
     * Process of the second server, kept so it can be forcibly ended after the last test.
     */
    static Process second;
    /**
     * Client description of the second server, with its name, URI and credential, shared by both
     * tests.
     */
    static DefaultDataSource source;

    @BeforeClass
    public static void startSecond () throws Exception {
        // A fresh temporary home keeps the second server's data and password apart from the shared
        // server's.
        File home = Files.createTempDirectory("tripod-second").toFile();
        int port = Server.freePort();
        second = Server.start(home, port);
        String uri = "http://localhost:"+port+"/tripod";
        // Blocks until the about page answers, so the password lookup and the tests only run
        // against a server that is up.
        Server.waitFor(uri+"/about");
        source = new DefaultDataSource ("second", uri);
        // The password is read from the home the server was started in, after the server has
        // answered.
        source.setCredential(new Credential ("tripod", Server.password(home, "tripod")));
    }

    @AfterClass
    public static void stopSecond () {
        second.destroyForcibly();
    }

    /**
     * Reads serialized entities until the stream ends and returns their ids in order. End of
     * stream shows up only as EOFException, so the catch is the loop's normal exit, and
     * try-with-resources has already closed the stream by then. Any other failure, such as an
     * object that is not an Entity, propagates.
     */
    static List<String> ids (InputStream is) throws Exception {
        List<String> ids = new ArrayList<String>();
        try (ObjectInputStream ois = new ObjectInputStream (is)) {
            while (true) {
                ids.add(((Entity)ois.readObject()).getId());
            }
        }
        catch (EOFException ex) {
            return ids;
        }
    }

    /**
     * Ids of the given entities in argument order; an empty list when none are passed.
     */
    static List<String> ids (Entity... entities) {
        List<String> ids = new ArrayList<String>();
        for (Entity e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }

    /**
     * Occurrences of id by equals; for example, [a, b, a] with a gives 2.
     */
    static int count (List<String> ids, String id) {
        int n = 0;
        for (String s : ids) {
            if (s.equals(id)) ++n;
        }
        return n;
    }

    /**
     * Unchecked cast of the registry's result to whatever type the caller assigns it to; a
     * mismatch surfaces as a ClassCastException at that assignment.
     */
    static <T extends Entity> T register (EntityRegistry reg, RegistrationConfig config,
                                          String smiles) throws Exception {
        return (T)reg.register(config, smiles);
    }

    @Test
    public void secondSourceIsImportedMergingWhatBothHave () throws Exception {
        DataSourceLocator remote = new DataSourceLocator (source);
        // Created through the remote locator, so this collection and every entry registered with
        // it below live on the second server.
        XRef rx = remote.getRegistry(XRefRegistry.class)
            .createXRef("on the second", XRef.Type.Collection);
        CompoundRegistrationConfig rc = new CompoundRegistrationConfig (rx);
        // Fragment generation is off, so only the listed structures get registered.
        rc.setGenerateFragments(false);
        register (remote.getRegistry(CompoundRegistry.class), rc, "CN1CCCC1=O pyrrolidone");
        register (remote.getRegistry(CompoundRegistry.class), rc, "CN1CCCCC1=O piperidone");
        register (remote.getRegistry(FragmentRegistry.class), rc, "C1CCNC1");

        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        FragmentRegistry fragments = Server.registry(FragmentRegistry.class);
        XRef lx = Server.registry(XRefRegistry.class)
            .createXRef("on the first", XRef.Type.Collection);
        CompoundRegistrationConfig lc = new CompoundRegistrationConfig (lx);
        lc.setGenerateFragments(false);
        // Same structure as the remote pyrrolidone but written differently, as the local N1CCCC1
        // ring is to the remote C1CCNC1; after the sync each must still appear exactly once.
        Compound shared = register (compounds, lc, "O=C1CCCN1C methylpyrrolidone");
        Fragment ring = register (fragments, lc, "N1CCCC1");

        DataSourceManager manager = Server.manager();
        // The authenticator wraps the second source and is set before the source is registered and
        // synced.
        manager.setAuthenticator(new DataSourceAuthenticator (source));
        DataSource ds = manager.register(source);
        assertTrue(ids (Server.registry(DataSourceRegistry.class).getDataSources())
                   .contains(ds.getId()));
        // The sync runs only after the registry has been shown to list the source.
        manager.sync(ds);

        // getEntities(0) streams the registry's contents; a count of one means the matching remote
        // entry merged into the local one instead of adding a copy.
        assertEquals(1, count (ids (compounds.getEntities(0)), shared.getId()));
        assertEquals(1, count (ids (fragments.getEntities(0)), ring.getId()));
        List<String> piperidone = new ArrayList<String>();
        // Imported compounds may not be searchable at once, so the search is retried every 500 ms
        // for up to 60 tries (about 30 seconds), stopping at the first non-empty result.
        for (int i = 0; i < 60 && piperidone.isEmpty(); ++i) {
            Thread.sleep(500);
            piperidone = ids (compounds.search(new EntityQuery ("name:piperidone")));
        }
        assertEquals(1, piperidone.size());
        // the imported collection takes an id of its own, so the local one with its id stays
        List<String> names = new ArrayList<String>();
        for (XRef x : Server.registry(XRefRegistry.class).getXRefs(XRef.Type.Collection)) {
            names.add(x.getName());
        }
        assertTrue(names.toString(), names.contains("on the first")
                   && names.contains("on the second"));
    }

    @Test
    public void unregisteredSourceLeavesTheRegistry () throws Exception {
        DataSourceManager manager = Server.manager();
        manager.setAuthenticator(new DataSourceAuthenticator (source));
        // The source is registered and then unregistered at once; the id must be gone from both
        // the manager's list and the DataSourceRegistry.
        DataSource ds = manager.register(source);
        manager.unregister(ds);
        assertFalse(ids (manager.getDataSources()).contains(ds.getId()));
        assertFalse(ids (Server.registry(DataSourceRegistry.class).getDataSources())
                    .contains(ds.getId()));
    }
}
