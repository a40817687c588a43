/*
 * Tests XRefPanel through the components it holds: buttons collects the text of every
 * AbstractButton in the panel, and xref builds a DefaultXRef with a name. One test runs the
 * panel's own main and finds its frame by title. The other replaces the panel's xrefs and checks
 * that only the kept xref's button remains beside "All".
 */
package tripod.ui.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.Test;

import tripod.core.DefaultXRef;
import tripod.core.XRef;

/**
 * The bar of xref toggle buttons.
 */
public class XRefPanelTest {
    /**
     * The assertions compare this list in order, so the button texts must come back with "All"
     * first.
     */
    static List<String> buttons (XRefPanel panel) throws Exception {
        return edt (() -> {
                List<String> texts = new ArrayList<String>();
                for (AbstractButton b : findAll (panel, AbstractButton.class, b -> true))
                    texts.add(b.getText());
                return texts;
            });
    }

    static XRef xref (String id, String name) {
        XRef x = new DefaultXRef (id);
        x.setName(name);
        return x;
    }

    @Test
    public void mainShowsThePanelWithAllSelected () throws Exception {
        // main returns once it has set up its frame, so the frame is then found through waitFind
        // by its title "XRefPane test".
        XRefPanel.main(new String[0]);
        JFrame f = waitFind (JFrame.class, x -> "XRefPane test".equals(x.getTitle()));
        XRefPanel panel = edt (() -> find (f, XRefPanel.class, p -> true));
        assertTrue(edt (() -> panel.isAllSelected()));
        assertEquals(List.of("All"), buttons (panel));
    }

    @Test
    public void setXRefsDropsTheButtonsOfXRefsLeftOut () throws Exception {
        XRef a = xref ("A", "alpha"), b = xref ("B", "beta");
        XRefPanel panel = edt (() -> new XRefPanel ());
        edt (() -> {
                // Both calls share one edt block, so the second set replaces the first before any
                // button is read.
                panel.setXRefs(a, b);
                panel.setXRefs(b);
            });
        assertEquals(List.of("All", "beta"), buttons (panel));
        assertArrayEquals(new XRef[]{b}, panel.getXRefs());
    }
}
