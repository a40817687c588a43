/*
 * Maps a kinase's numeric value to one of four shared circle renderers, where smaller values get
 * larger circles. All four draw in one color, which is red unless the constructor is given
 * another. The kinase name is not consulted.
 */
package tripod.ui.kinome;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class DefaultKinomeRendererFactory 
    implements KinomeRendererFactory {
    class DefaultItemRenderer implements KinomeItemRenderer {
	Shape item;
	
	DefaultItemRenderer  (Shape item) {
	    this.item = item;
	}

	public Shape getShape () { return item; }
	/**
	 * Reads the outer factory's color on each call, so every renderer from one factory reports
	 * that factory's current color.
	 */
	public Color getColor () {
	    return DefaultKinomeRendererFactory.this.color;
	}
    }

    Color color = Color.red;
    KinomeItemRenderer large = new DefaultItemRenderer 
	(new Ellipse2D.Float (0, 0, 30, 30));
    KinomeItemRenderer medium = new DefaultItemRenderer 
	(new Ellipse2D.Float (0, 0, 20, 20));
    KinomeItemRenderer small = new DefaultItemRenderer 
	(new Ellipse2D.Float (0, 0, 10, 10));
    KinomeItemRenderer tiny = new DefaultItemRenderer 
	(new Ellipse2D.Float (0, 0, 5, 5));

    public DefaultKinomeRendererFactory () {
    }

    public DefaultKinomeRendererFactory (Color color) {
	this.color = color;
    }


    /**
     * Thresholds are half-open. For example, 99.9 gives the 30-unit circle, 100 gives 20, 500
     * gives 10, and 1000 or more gives 5. NaN fails every comparison and also falls through to the
     * 5-unit circle.
     */
    public KinomeItemRenderer getRenderer (String kinase, Number value) {
        double x = value.doubleValue();        
        if (x < 100.0) {
            return large;
        }
        else if (x < 500.0) {
            return medium;
        } 
        else if (x < 1000.0) {
            return small;
        }
	return tiny;
    }  
}
