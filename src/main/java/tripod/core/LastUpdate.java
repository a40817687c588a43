package tripod.core;

import java.io.Serializable;

/**
 * When a registry was last written and how many entities it held then.
 */
public class LastUpdate implements Serializable {
    private static final long serialVersionUID = 0x1L;

    private final long timestamp;
    private final long count;

    public LastUpdate (long timestamp, long count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public long getTimestamp () { return timestamp; }
    public long getCount () { return count; }

    public String toString () {
        return "LastUpdate{timestamp="+timestamp+",count="+count+"}";
    }
}
