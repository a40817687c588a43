package gov.nih.ncgc.util;

import chemaxon.struc.MolAtom;

/**
 * Decides whether two atoms may be matched to each other.
 */
public interface AtomComparator {
    boolean match (MolAtom a, MolAtom b);
}
