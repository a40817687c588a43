package tripod.ui.content;

import tripod.core.XRef;

/**
 * A set of xrefs some of which are selected.
 */
public interface XRefModel {
    XRef[] getXRefs ();
    XRef getXRef (String id);
    XRef[] getSelectedXRefs ();
    boolean isAllSelected ();
}
