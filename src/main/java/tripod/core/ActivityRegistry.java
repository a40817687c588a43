package tripod.core;

import java.io.InputStream;

/**
 * Activities are looked up by assay id, except getActivities, which takes a source id.
 */
public interface ActivityRegistry extends EntityRegistry {

    /**
     * get an activity input stream for the given assay
     */
    public InputStream getActivityStream (String assayId)
        throws RegistryException;

    /**
     * Keyed by assay id, like getActivityStream.
     */
    public int getActivityCount (String assayId) throws RegistryException;

    public Activity[] getActivities (String sourceId)
        throws RegistryException;

    /**
     * specialized method for handling PubChem activity downloads
     * @param config
     * @param assays
     * @throws RegistryException
     */
    void registerPubChemActivities(ActivityRegistrationConfig config, Assay... assays) throws RegistryException;
}
