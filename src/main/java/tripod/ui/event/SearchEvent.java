package tripod.ui.event;

import java.util.EventObject;

import tripod.core.Query;

/**
 * A search asked for by a search control. A null query means the search was cleared.
 */
public class SearchEvent extends EventObject {
    private Query query;

    public SearchEvent (Object source, Query query) {
        super (source);
        this.query = query;
    }

    public Query getQuery () { return query; }
}
