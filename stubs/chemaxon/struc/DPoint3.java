// Stand-in for the commercial chemistry toolkit's DPoint3 class; only the members this project calls.
package chemaxon.struc;

/** A point in space. */
public class DPoint3 {
    public double x, y, z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
