/*
 * Chooses the renderer for a kinase from its name and a number.
 */
package tripod.ui.kinome;

public interface KinomeRendererFactory {
    KinomeItemRenderer getRenderer (String kinase, Number value);
}
