/*
 * Event sent by AssaySelectionModel to its listeners, naming a node and whether it was inserted or
 * updated.
 */
package gov.nih.ncgc.assay;

import java.util.EventObject;

public class AssaySelectionModelEvent extends EventObject {
    /**
     * Plain static ints compared against getType; the constructors without a type leave it 0,
     * which matches neither.
     */
    public static int INSERT = 1;
    public static int UPDATE = 2;

    private AssaySelectionNode node;
    private int type;

    public AssaySelectionModelEvent (AssaySelectionModel source) {
        super (source);
    }

    public AssaySelectionModelEvent (AssaySelectionModel source, 
                                     AssaySelectionNode node) {
        super (source);
        this.node = node;
    }

    public AssaySelectionModelEvent (AssaySelectionModel source, 
                                     AssaySelectionNode node, int type) {
        super (source);
        this.node = node;
        this.type = type;
    }

    public AssaySelectionNode getSelectionNode () { return node; }
    public int getType () { return type; }
}
