package tripod.core;

import java.io.Serializable;

/** 
 * An immutable handle to move data source information between client-server
 */
public interface DataSourceInfo extends Serializable {
    public static final long serialVersionUID = 3123874497648548881L;

    /**
     * Only getters are declared, which keeps the handle read-only as described above.
     */
    String getId ();           // source id
    String getTitle ();
    String getDescription ();
    String getContact ();
}
