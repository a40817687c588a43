package tripod.core.filters;

import tripod.core.Compound;
import tripod.core.Entity;
import tripod.core.XRef;
import tripod.core.util.EntityUtils;

/**
 * Accepts compounds by their stereocentres: with mode DEFINED those that have a defined one,
 * with mode UNDEFINED those that have one whose configuration is not given.
 */
public class CompoundFilterStereoCenter extends AbstractFilter {
    private static final long serialVersionUID = 0x1L;

    public static final long DEFINED = 1l;
    public static final long UNDEFINED = 2l;

    private long mode;

    public CompoundFilterStereoCenter (long mode) {
        super (mode == DEFINED ? "Stereo (defined)" : "Stereo (undefined)");
        this.mode = mode;
    }

    @Override
    public boolean accept (XRef filter, Entity e) {
        if (!(e instanceof Compound)) {
            return false;
        }
        Compound c = (Compound)e;
        int defined = EntityUtils.getDefinedStereoCenters(c);
        return mode == DEFINED ? defined > 0
            : EntityUtils.getStereoCenterCount(c) > defined;
    }
}
