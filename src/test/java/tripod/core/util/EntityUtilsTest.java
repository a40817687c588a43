/*
 * Checks EntityUtils.instrument on compounds built from a canonical SMILES plus zero or more MCS
 * result values, and on an assay whose registries fail. A compound with an MCS result must get a
 * structure object distinct from a plain compound with the same canonical SMILES. Results lacking
 * a QUERY property, or not parsing as a molecule, must still leave a structure. An assay whose
 * stream calls throw must keep a null ext object.
 */
package tripod.core.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import tripod.core.Assay;
import tripod.core.Compound;
import tripod.core.DefaultAssay;
import tripod.core.DefaultCompound;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.client.DataSourceLocator;

/**
 * Structures and data attached to entities for display: MCS results coloured onto the compound's
 * structure, and an assay's data loaded through its registries.
 */
public class EntityUtilsTest {
    /**
     * SDF record of smiles carrying the AMAP property, plus QUERY when query is non-null; this is
     * the form stored as an MCS result below.
     */
    static String mcs (String smiles, String amap, String query) throws Exception {
        Molecule m = new MolHandler (smiles).getMolecule();
        m.setProperty("AMAP", amap);
        if (query != null)
            m.setProperty("QUERY", query);
        return m.toFormat("sdf");
    }

    static Compound compound (String id, String canonical, String... mcs) {
        Compound c = new DefaultCompound (id);
        c.set("CompoundCanonical", canonical);
        for (String r : mcs)
            c.add("#MCSQueryResult", r);
        // Instrumented only after the values are set, so the structure is derived from them.
        EntityUtils.instrument(c);
        return c;
    }

    @Test
    public void mcsResultsColourACopyNotTheStructureOthersShare () throws Exception {
        Compound plain = compound ("p1", "OCCc1ccccc1");
        // Same canonical SMILES as plain, so only the MCS result tells the two apart.
        Compound hit = compound ("m1", "OCCc1ccccc1", mcs ("CCO", "2 1:1 2:2", "CCO"));
        assertNotSame(plain.getExtObj(), hit.getExtObj());
    }

    @Test
    public void mcsResultsWithoutAQueryOrThatDoNotParseStillGiveTheStructure () throws Exception {
        assertNotNull(compound ("m2", "OCCc1ccccc1C", mcs ("CCO", "2 1:1 2:2", null))
                      .getExtObj());
        assertNotNull(compound ("m3", "OCCc1ccccc1CC", "not a molecule").getExtObj());
    }

    @Test
    public void anAssayWhoseDataFailsToLoadIsLeftToLoadAgain () throws Exception {
        // Every registry method whose name ends in Stream throws; all others return null, so the
        // assay's data cannot load.
        InvocationHandler down = (proxy, method, args) -> {
            if (method.getName().endsWith("Stream"))
                throw new RegistryException ("down");
            return null;
        };
        DataSourceLocator locator = new DataSourceLocator () {
                @SuppressWarnings("unchecked")
                public <T extends EntityRegistry> T getRegistry (Class<T> c) {
                    return (T)Proxy.newProxyInstance
                        (c.getClassLoader(), new Class[]{c}, down);
                }
            };
        Assay assay = new DefaultAssay ("a1");
        EntityUtils.instrument(locator, assay);
        // No ext object is set once loading has failed.
        assertNull(assay.getExtObj());
    }
}
