package tripod.core;

import java.io.Serializable;

/**
 * Tripod version number
 * 
 */
public class ProtocolVersion implements Serializable {
	private static final long serialVersionUID = -2169983088049059442L;

	private static ProtocolVersion version = null;
	private static final int VERSION = 1;
	private static final String DATE = "061909";

	protected ProtocolVersion() {
	}

	/**
	 * @return the singleton instance
	 */
	public static synchronized ProtocolVersion getInstance() {
		// Created lazily on first call. The method is synchronized, so concurrent callers get one
		// instance.
		if (version == null) {
			version = new ProtocolVersion();
		}
		return version;
	}

	/**
	 * @return the version date
	 */
	public String getDate() {
		return DATE;
	}

	/**
	 * @return the version number
	 */
	public int getVersion() {
		return VERSION;
	}

	/**
	 * @return true if the given version shares version bits with
	 *         this version
	 */
	public boolean isCompatible(ProtocolVersion ver) {
		// With VERSION 1, a peer reporting 1 or 3 is compatible and one reporting 2 or 4 is not. A
		// null argument throws NullPointerException.
		return (VERSION & ver.getVersion()) != 0;
	}
}
