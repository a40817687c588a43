/*
 * Builds a compound and an assay in a new collection on the shared server, then registers three
 * IC50 activities for that pair: two as a stream of serialized objects and one on its own. It
 * reads them back by count, as a stream and as an array, and checks the compound-to-assay links in
 * both directions.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import testutil.Server;
import tripod.core.Activity;
import tripod.core.ActivityRegistrationConfig;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultActivity;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Activities of a compound in an assay registered through the server, as a batch and one by
 * one; each links its compound to the assay.
 */
public class ActivityRegistryTest {
    /**
     * Each activity names the compound as its xref; only the value differs between the three, so
     * values tell them apart.
     */
    static DefaultActivity activity (DefaultActivity act, String compound, double value) {
        act.addXRef(compound);
        act.setType("IC50");
        act.setUnit("uM");
        act.setValue(value);
        return act;
    }

    @Test
    public void activitiesAreRegisteredStreamedAndLinkTheirCompound () throws Exception {
        ActivityRegistry acts = Server.registry(ActivityRegistry.class);
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("activities", XRef.Type.Collection);
        CompoundRegistrationConfig cc = new CompoundRegistrationConfig (x);
        cc.setGenerateFragments(false);
        String cmpd = compounds.register(cc, "OC(=O)c1ccccc1O salicylic acid").getId();
        AssayRegistry assays = Server.registry(AssayRegistry.class);
        try (InputStream is = new FileInputStream ("src/test/resources/pubchem/aid1000.xml")) {
            assays.register(new RegistrationConfig (x), is);
        }
        // The collection is new, so the one assay registered into it is the first entity.
        Assay assay = (Assay)Registries.read(assays.getEntities(x)).get(0);
        ActivityRegistrationConfig config = new ActivityRegistrationConfig (assay);

        // a batch of two, the second with an id of its own
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        try (ObjectOutputStream oos = new ObjectOutputStream (bytes)) {
            oos.writeObject(activity (new DefaultActivity (), cmpd, 2.5));
            oos.writeObject(activity (new DefaultActivity ("ACTTEST"), cmpd, 3.5));
        }
        // The registry reads the batch from the bytes, one activity per serialized object.
        acts.register(config, new ByteArrayInputStream (bytes.toByteArray()));
        acts.register(config, activity (new DefaultActivity (), cmpd, 4.5));

        // Two from the batch plus one single make three.
        assertEquals(3, acts.getActivityCount(assay.getId()));
        List<Activity> streamed = Registries.read(acts.getActivityStream(assay.getId()));
        Set<Object> values = new HashSet<Object>();
        for (Activity a : streamed) {
            values.add(a.getValue());
        }
        // Compared as a set, since the stream order is not asserted.
        assertEquals(new HashSet<Object>(Arrays.asList(2.5, 3.5, 4.5)), values);
        assertEquals(3, acts.getActivities(assay.getId()).length);
        // The compound's Assay target links and the assay's source links each hold only the other.
        assertArrayEquals(new String[]{assay.getId()},
                          compounds.getTargetLinks(Assay.class, cmpd));
        assertArrayEquals(new String[]{cmpd},
                          compounds.getSourceLinks(Assay.class, assay.getId()));
    }
}
