/*
 * Runs a local HTTP endpoint that records each posted form body and answers with a fixed id, and
 * points the curation form's URL property at it. It then registers one compound in a collection on
 * the shared server and loads it through the Compounds content. The curation dialog is opened on
 * that compound, which is renamed, given two synonyms and submitted. The assertions check the
 * single posted form's encoded fields, and that the stored compound took the new name and holds
 * one curation.
 */
package tripod.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;

import org.junit.Test;

import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.ui.content.CompoundContent;
import tripod.ui.content.CompoundRecordViewPanel;
import tripod.ui.content.ContentManager;

/**
 * The curation form on a compound of a data source, beside the compound's record view.
 */
public class CompoundCurationDialogTest {
    @Test
    public void submittedNameIsSentToTheServiceAndAppliedToTheCompound () throws Exception {
        // the curation service answers each form it is sent with an id
        List<String> forms = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port; the real port is read back from getAddress for
        // the URL property.
        HttpServer service = HttpServer.create(new InetSocketAddress ("localhost", 0), 0);
        // Each body is stored whole, decoded as UTF-8. The list is copy-on-write because the
        // handler runs on the server's threads while the test reads the list.
        service.createContext("/curation", ex -> {
                forms.add(new String (ex.getRequestBody().readAllBytes(), 
                                      StandardCharsets.UTF_8));
                byte[] id = "CUR-1\n".getBytes(StandardCharsets.UTF_8);
                // The declared length is the byte count of the reply, so the body is sent in full.
                ex.sendResponseHeaders(200, id.length);
                ex.getResponseBody().write(id);
                ex.close();
            });
        service.start();
        // This property gives CurationForm the endpoint's URL.
        System.setProperty(CurationForm.URL_PROPERTY, "http://localhost:"
                           +service.getAddress().getPort()+"/curation");

        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef x = Server.registry(XRefRegistry.class).createXRef("drugs", XRef.Type.Collection);
        // The collection records which registry holds its members, and update stores that on the
        // server before registration.
        x.add("XRefRegistry", reg.getName());
        Server.registry(XRefRegistry.class).update(x);
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        config.setGenerateFragments(false);
        // Registration from a stream with one SMILES and its name per line.
        reg.register(config, new ByteArrayInputStream 
                     ("Oc1ccccc1 phenol\n".getBytes(StandardCharsets.UTF_8)));
        CompoundContent content = (CompoundContent)new ContentManager
            (Server.locator("tripod")).getContent("Compounds");
        content.load();
        // Waits until loading is done, the xrefs are known and exactly one compound is listed.
        waitFor ("the compound", () -> !content.isBusy() && content.getAllXRefs() != null
                 && content.getEntities().size() == 1);
        Compound c = (Compound)content.getEntities().get(0);

        CompoundCurationDialog d = edt (() -> new CompoundCurationDialog
                                        (null, new CompoundRecordViewPanel (content)));
        edt (() -> {
                d.setCompound(c);
                d.setVisible(true);
            });
        // the name on the Structure tab, which comes after Profile on first use
        JTextField name = edt (() -> find (d, JTextField.class, f -> "phenol".equals(f.getText())));
        edt (() -> name.setText("carbolic acid"));
        // synonyms added on the Synonyms tab: the list goes as one value per item
        for (String syn : new String[]{"carbolic acid", "hydroxybenzene"}) {
            edt (() -> find (d, JTextField.class, f -> "Add new synonym"
                             .equals(f.getToolTipText())).setText(syn));
            // Each click adds the field's current text as one synonym.
            click (buttonWithTip (d, "Add new synonym"));
        }
        click (button (d, "Submit"));
        // The thank-you text shows once the service has answered the submission.
        waitFind (JTextField.class, f -> "1 curation(s) submitted; thank you for your help!"
                  .equals(f.getText()));

        assertEquals(1, forms.size());
        // The body is URL-encoded, so spaces become +, and the name change carries both its old
        // and new value.
        assertTrue(forms.get(0), forms.get(0).contains
                   ("entry0.name=Name&entry0.old=phenol&entry0.new=carbolic+acid"));
        // Synonyms go as repeated entry1.new parameters in the order they were added; the trailing
        // & shows more fields follow.
        assertTrue(forms.get(0), forms.get(0).contains
                   ("entry1.name=Synonyms&entry1.new=carbolic+acid&entry1.new=hydroxybenzene&"));
        Compound stored = reg.getEntities(new Compound[0], c.getId())[0];
        assertEquals("carbolic acid", stored.getName());
        // The submission is recorded on the stored compound as exactly one curation.
        assertEquals(1, stored.getCurations().length);
        service.stop(0);
    }
}
