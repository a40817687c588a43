/*
 * Defines what the UI asks of one content: identity and status, its registry and loading, xref and
 * curation lookups, the current entity and selections, view switching, counts, busy state, and
 * export and import. The entities are exposed as a Glazed Lists EventList, and notifications go
 * through an EventBus EventService.
 */
package tripod.ui.content;

import ca.odell.glazedlists.EventList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import org.bushe.swing.event.EventService;

import tripod.core.Curation;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.Query;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.client.DataSourceLocator;

/**
 * The entities of one registry as shown in the UI: loading, searching, xref filtering,
 * selection, views and export/import. Changes are published as ContentChangeEvents.
 */
public interface Content {
    /**
     * The ways a content can be shown; the name is also the view's card name.
     */
    enum View {
        List,
        Group,
        Record,
        Column
    }

    /**
     * How the selected xrefs combine when filtering.
     */
    enum FilterOp {
        AndOp,
        OrOp,
        XorOp,
        AndNotOp,
        NotAndOp
    }

    interface Filter {
        boolean accept (Entity e);
    }

    String getName ();
    Icon getIcon ();
    String getStatus ();

    EntityRegistry getRegistry ();
    <T extends EntityRegistry> T getRegistry (Class<T> clazz) 
        throws RegistryException;
    DataSourceLocator getDataSourceLocator ();
    ContentManager getContentManager ();
    boolean isReadOnly ();

    /**
     * A shared list: ContentLoader writes to it under its write lock, and CompoundContent reads it
     * under its read lock.
     */
    EventList<Entity> getEntities ();
    void load ();
    void search (Query query);
    Query getQuery ();
    void checkContentForChanges ();

    void setXRefs (XRef... xrefs);
    void addXRefs (XRef... xrefs);
    /**
     * The current xref choice; ContentLoader loads a single xref only when exactly one is returned
     * here.
     */
    XRef[] getXRefs ();
    XRef[] getAllXRefs ();
    XRef[] getXRefs (Entity e);
    XRef[] getXRefs (String[] ids);

    Curation[] getCurations (Entity e);
    Curation.Curator[] getCurators ();
    boolean isCurationSupported ();

    void setEntity (Entity e);
    Entity getEntity ();

    void setFilterOp (FilterOp op);
    FilterOp getFilterOp ();
    Filter[] getFilters ();
    void setFilters (Filter... filters);

    void setLastViewed (long time);
    long getLastViewed ();

    JPopupMenu getContextMenu ();
    JToolBar getContextToolbar ();

    ComponentView getComponentView ();
    View getView ();
    void setView (View view);
    View[] getSupportedViews ();

    long getTotalSize ();
    int getSize ();
    int getNewCount ();
    void setNewCount (int count);

    int getSelectionCount ();
    void setSelections (Entity... selections);
    void selectAll ();
    Entity[] getSelections ();

    boolean isBusy ();
    void setBusy (boolean busy);

    boolean isExportSupported ();
    /**
     * format is one of the filters from getExportFileFilters; CompoundContent tells them apart by
     * identity.
     */
    void exportData (FileFilter format, OutputStream os) throws IOException;
    FileFilter[] getExportFileFilters ();
    JComponent getExportComponent ();

    boolean isImportSupported ();
    void importData (XRef xref, String uri, Map options, 
                     Map<String, String[]> props) 
        throws IOException, RegistryException;
    FileFilter[] getImportFileFilters ();

    EventService getEventService ();
}
