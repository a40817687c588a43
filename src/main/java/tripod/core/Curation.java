package tripod.core;

import java.io.Serializable;

/**
 * An entity that represents data curation. Each instance of the curation
 * contains a collection of named entries representing curation.
 */

public interface Curation extends Entity {
    /**
     * Serialization reads serialVersionUID only from the class being serialized, so classes
     * implementing this interface do not take this value as their own.
     */
    public static final long serialVersionUID = 2588935355077426612L;

    /**
     * These String constants share names with the nested Curator and Session types.
     * Curation.Curator means the string in an expression and the interface in a type position.
     */
    public static final String Curator = "CurationCurator";
    public static final String Entries = "CurationEntries";
    public static final String Session = "CurationSession";
    public static final String _Action = "CurationAction";

    /**
     * Top-level curation action
     */
    public static enum Action {
        /**
         * The trailing comma after the last constant is legal Java and has no effect.
         */
        Update,
        Deletion,
        Addition,
    }

    /**
     * A curation entry's status
     */
    public static enum Status {
        /**
         * Each entry carries its own Status, separate from the curation's top-level Action.
         */
        Pending,  // Not yet resolved
        Accepted, // accepted as is
        Conflict, // uncorrectable conflict, eg merge
        Invalid   // allow to be recovered
    }

    /**
     * Information about curator
     */
    public static interface Curator extends Serializable {
        public static final long serialVersionUID = 1468405267297637135L;

        String getName();
        void setName(String name);
        String getAffiliation();
        void setAffiliation(String aff);
        String getEmail();
        void setEmail(String email);
        String getURL();
        void setURL(String url);
    }

    /**
     * Information about curation session
     */
    public static interface Session extends Serializable {
        public static final long serialVersionUID = 5708469072635168232L;

        /**
         * Client identifier, eg scibl
         */
        String getClientId();
        void setClientId(String clientId);

        /**
         * Client specific session id
         */
        String getSessionId();
        void setSessionId(String sessionId);
        /**
         * Client version (eg sci-bl version)
         */
        String getClientVersion();
        void setClientVersion(String version);
        /**
         * Client data version (e.g., bl_schema version)
         */
        String getClientDbVersion();
        void setClientDbVersion(String version);
    }

    /**
     * Information about each curation entry
     */
    public static interface Entry extends Serializable {
        public static final long serialVersionUID = -8383631392149640444L;

        String getName();
        Object getOldValue();
        void setOldValue(Object oldValue);
        Object getNewValue();
        void setNewValue(Object newValue);
        String getComments();
        void setComments(String comments);
        Status getStatus();
        void setStatus(Status status);
    }

    Curator getCurator();

    Session getSession ();

    Entry[] getEntries();

    /**
     * Looks up an entry by the name that Entry.getName returns.
     */
    Entry getEntry(String name);

    Action getAction();
}
