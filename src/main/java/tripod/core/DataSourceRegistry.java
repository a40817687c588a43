/*
 * Declares lookups of data sources from a registry: by name, by a type string, or all.
 */
package tripod.core;

/**
 * Data source registry
 */
public interface DataSourceRegistry extends EntityRegistry {
    DataSource getDataSource (String name) throws RegistryException;
    DataSource[] getDataSources (String type) throws RegistryException;
    DataSource[] getDataSources () throws RegistryException;
}
