/*
 * Fills an empty database through MLBDLoadersTest.loadAll, then runs MLBDProjectFactory.main to
 * register projects on a running data-source server, and reads the server's registries back to
 * check the single project and its links: one probe, four assays, one scaffold with seven
 * compounds, one target and one document. The order matters, because the factory reads the tables
 * the loaders filled.
 */
package mlbd;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Server;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.Document;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.core.Target;
import tripod.core.server.LocalDataSourceConfig;

/**
 * MLBDProjectFactory's main from the loaded biodw stand-in into a running data-source server,
 * with PubMed and UniProt from the web stand-in: the project that MLBD shows, with its probe,
 * assays, scaffold and target.
 */
public class MLBDProjectFactoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder ();

    @Test
    public void registersTheProjectsOfTheSummaryAssays () throws Exception {
        // MLBDLoadersTest's @BeforeClass does not run for this class, so web is called directly to
        // start the local server and set the proxy.
        MLBDLoadersTest.web();
        // Set before loadAll so the database is created in this test's own folder.
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());
        MLBDLoadersTest.loadAll();
        LocalDataSourceConfig config = Server.manager().getConfig();
        // Arguments are key=value pairs; the server URI and the tripod password come from the
        // running server's configuration and home.
        MLBDProjectFactory.main(new String[]{
                "db="+MLBDLoadersTest.BIODW, "url="+config.getDataSource().getURI(), "user=tripod",
                "pass="+Server.password(config.getHome(), "tripod")});

        ProjectRegistry projects = Server.registry(ProjectRegistry.class);
        // Exactly one project must be registered.
        Project[] p = projects.getEntities("LastUpdate", new Project[0]);
        assertEquals(1, p.length);
        assertEquals("Summary of probe development for inhibitors of an example enzyme",
                     p[0].getName());
        String id = p[0].getId();

        // getSourceLinks gives the ids of compounds linked to the project; the single one is the
        // probe named ML000.
        String[] probes = Server.registry(CompoundRegistry.class)
            .getSourceLinks(Project.class, id);
        assertEquals(1, probes.length);
        assertEquals("ML000", Server.registry(CompoundRegistry.class)
                     .getEntities(new Compound[0], probes[0])[0].get("Name"));
        // All four assays from the loaded summary are linked to the project.
        assertEquals(4, Server.registry(AssayRegistry.class)
                     .getSourceLinks(Project.class, id).length);
        String[] scaffolds = Server.registry(FragmentRegistry.class)
            .getSourceLinks(Project.class, id);
        assertEquals(1, scaffolds.length);
        Fragment f = Server.registry(FragmentRegistry.class)
            .getEntities(new Fragment[0], scaffolds[0])[0];
        // The scaffold fragment links the same 7 compounds that were found as benzene instances in
        // the loaders test.
        assertEquals(7, f.get("FragmentCompound", new String[0]).length);
        // getTargetLinks gives one target and, for Document, one linked document.
        String[] targets = projects.getTargetLinks(Target.class, id);
        assertEquals(1, targets.length);
        assertEquals(1, projects.getTargetLinks(Document.class, id).length);
    }
}
