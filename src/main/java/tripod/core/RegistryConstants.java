/*
 * Integer defaults for FP size, depth and level, and the maximum search size.
 */
package tripod.core;

public interface RegistryConstants {
    static final int DEFAULT_FP_SIZE = 16;
    static final int DEFAULT_FP_DEPTH = 2;
    static final int DEFAULT_FP_LEVEL = 6;
    static final int MAX_SEARCH_SIZE = 1000;
}
