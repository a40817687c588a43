/*
 * Marker type for compound entities; adds nothing beyond Entity.
 */
package bard.core;

public interface Compound extends Entity {
}
