// Stand-in for the commercial chemistry toolkit's MolPrinter class, drawing a CDK depiction; only the members this project calls.
package chemaxon.marvin;

import chemaxon.cdk.Depict;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Paints a molecule into a rectangle, scaled to fit. */
public class MolPrinter {
    private final Molecule mol;
    private boolean mono;
    private Color background = Color.white;
    private double scale = 1;

    public MolPrinter(Molecule mol) {
        this.mol = mol;
    }

    /** "mono" draws all atoms black; anything else colours them by element. */
    public void setColorScheme(String scheme) {
        mono = "mono".equalsIgnoreCase(scheme);
    }

    public void setBackgroundColor(Color c) {
        background = c;
    }

    /** The scale at which the structure fills the rectangle (the drawing always fits it). */
    public double maxScale(Rectangle r) {
        return Math.min(r.width, r.height);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void paint(Graphics2D g, Rectangle r) {
        try {
            BufferedImage img = Depict.image(mol, r.width, r.height, background, !mono, false);
            if (img != null) g.drawImage(img, r.x, r.y, null);
        }
        catch (Exception ex) {
            g.drawString("?", r.x + r.width / 2, r.y + r.height / 2);
        }
    }
}
