package tripod.ui.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.Pathway;
import tripod.core.PathwayRegistry;
import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.client.DataSourceLocator;

/**
 * Maps each registry served at a data source to the Content that shows it. Contents are made on
 * first request and then kept, one per registry; registries with no Content are left out.
 */
public class ContentManager {
    private static final Logger logger = 
        Logger.getLogger(ContentManager.class.getName());

    /**
     * Registry interface, the Content shown for it and the registry's entity class.
     */
    static final Object[][] CONTENTS = {
        { CompoundRegistry.class, CompoundContent.class, Compound.class },
        { AssayRegistry.class, AssayContent.class, Assay.class },
        { TargetRegistry.class, TargetContent.class, Target.class },
        { PathwayRegistry.class, PathwayContent.class, Pathway.class },
        { ClinicalTrialRegistry.class, ClinicalTrialContent.class, 
          ClinicalTrial.class },
        { ProjectRegistry.class, ProjectContent.class, Project.class }
    };

    private DataSourceLocator locator;
    /**
     * Registry interface to its content (null until made), in the data source's order.
     */
    private Map<Class, Content> contents;

    public ContentManager (DataSourceLocator locator) {
        this.locator = locator;
    }

    public DataSourceLocator getDataSourceLocator () { return locator; }

    public <T extends EntityRegistry> T getRegistry (Class<T> clazz) 
        throws RegistryException {
        return locator.getRegistry(clazz);
    }

    /**
     * One content per registry of the data source that has a Content class.
     */
    public synchronized List<Content> getContents () {
        List<Content> list = new ArrayList<Content>();
        for (Class reg : getRegistryClasses ()) {
            Content c = contentFor (reg);
            if (c != null)
                list.add(c);
        }
        return list;
    }

    /**
     * The content with this name ("Compounds") or for the registry of this name
     * ("CompoundRegistry"), or null.
     */
    public synchronized Content getContent (String name) {
        for (Class reg : getRegistryClasses ()) {
            if (reg.getSimpleName().equals(name))
                return contentFor (reg);
        }
        for (Content c : getContents ()) {
            if (c.getName().equals(name))
                return c;
        }
        return null;
    }

    /**
     * The content whose registry holds entities of this class, or null.
     */
    public synchronized Content getContent (Class<? extends Entity> entityClass) {
        for (Class reg : getRegistryClasses ()) {
            for (Object[] rc : CONTENTS) {
                if (rc[0] == reg && (((Class)rc[2]).isAssignableFrom(entityClass)
                                     || entityClass.isAssignableFrom((Class)rc[2])))
                    return contentFor (reg);
            }
        }
        return null;
    }

    /**
     * The registry interfaces that have a Content class, in the order the data source lists
     * them.
     */
    synchronized Iterable<Class> getRegistryClasses () {
        if (contents == null) {
            contents = new LinkedHashMap<Class, Content>();
            try {
                for (EntityRegistry reg : locator.getRegistries()) {
                    for (Object[] rc : CONTENTS) {
                        if (((Class)rc[0]).isInstance(reg))
                            contents.put((Class)rc[0], null);
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't get registries for "
                           +locator.getURI(), ex);
                contents = null; // try again next time
                return new ArrayList<Class>();
            }
        }
        return new ArrayList<Class>(contents.keySet());
    }

    synchronized Content contentFor (Class registry) {
        getRegistryClasses ();
        if (contents == null || !contents.containsKey(registry))
            return null;

        Content content = contents.get(registry);
        if (content == null) {
            for (Object[] rc : CONTENTS) {
                if (rc[0] == registry) {
                    try {
                        content = (Content)((Class)rc[1])
                            .getConstructor(ContentManager.class)
                            .newInstance(this);
                        contents.put(registry, content);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't create content for "
                                   +registry.getName(), ex);
                    }
                }
            }
        }
        return content;
    }
}
