/*
 * Supplies the compound content: a list panel that expands each Compound-typed column into
 * structure, name, synonyms, formula and weight columns, a lazily built record view, and SD or
 * SMILES export and import. Export takes either the checked selection or a copy of the whole
 * entity list taken under its read lock. It then writes one record for each compound whose ext
 * object is a Molecule. Import turns the caller's property map and options into a registration
 * config and streams a local file or URL into CompoundRegistry. The export checkbox is shared
 * state: getExportComponent creates and resets it, and exportData reads it.
 */
package tripod.ui.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import chemaxon.struc.Molecule;

import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.Entity;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.util.EntityUtils;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;
import tripod.ui.util.ColorUtil;

/**
 * Content for the compounds of CompoundRegistry: a list view with structures, a record view,
 * export of the listed (or selected) compounds as SD file or SMILES, and import of such a file
 * into a collection.
 */
public class CompoundContent extends AbstractContent {
    private static final Logger logger = Logger.getLogger
        (CompoundContent.class.getName());
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(CompoundContent.class);
    private static final Preferences NODE;
    
    static {
        // Falls back to the package node so NODE is assigned even when the child lookup throws.
        Preferences node = PREFS;
        try {
            node = PREFS.node(CompoundContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't get preference node for "
                       +CompoundContent.class, ex);
        }
        NODE = node;
    }

    /**
     * exportData compares the format with these instances by identity, so callers must pass back
     * these same objects.
     */
    static final FileFilter SDF = new FileNameExtensionFilter
        ("SD file (*.sdf)", "sdf", "sd");
    static final FileFilter SMILES = new FileNameExtensionFilter
        ("SMILES (*.smi)", "smi", "smiles");

    class CompoundListViewPanel 
        extends ListViewPanel implements EntityTableColumnFactory {

        CompoundListViewPanel () {
            super (CompoundContent.this);
            getTable().setEntityColumnFactory(Compound.class, this);
        }

        public EntityTableColumn[] createColumns
            (int idx, EntityTableModel model) {
            // Columns of any other class get an empty array, not null.
            if (!model.getColumnClass(idx).isAssignableFrom(Compound.class))
                return new EntityTableColumn[0];

            List<EntityTableColumn> cols = new ArrayList<EntityTableColumn>();
            EntityTableColumn col = new EntityTableColumn 
                ("Structure", idx, model);
            col.setPreferredWidth(150);
            col.setCellRenderer(new MolCellRenderer ());
            col.setCellEditor(new MolCellEditor (null, ColorUtil.Default));
            cols.add(col);

            col = new EntityTableColumn ("Name", idx, model);
            col.setPreferredWidth(150);
            col.setCellRenderer(new TextTableCellRenderer (Entity.Name));
            col.setCellEditor(new TextTableCellEditor 
                              (Entity.Name, ColorUtil.Default));
            cols.add(col);
            
            col = new EntityTableColumn ("Synonyms", idx, model);
            col.setPreferredWidth(200);
            // Synonyms use the token component as both renderer and editor, as two separate
            // instances.
            col.setCellRenderer(new TokenCellEditorRenderer 
                                (Entity.Synonym));
            col.setCellEditor(new TokenCellEditorRenderer (Entity.Synonym));
            cols.add(col);

            col = new EntityTableColumn ("Formula", idx, model);
            col.setPreferredWidth(100);
            col.setCellRenderer(new TextTableCellRenderer (Compound.Formula));
            col.setCellEditor(new TextTableCellEditor 
                              (Compound.Formula, ColorUtil.Default));
            cols.add(col);

            col = new EntityTableColumn ("Mol. Weight", idx, model);
            col.setPreferredWidth(80);
            col.setCellRenderer(new TextTableCellRenderer (Compound.MolWt));
            col.setCellEditor(new TextTableCellEditor 
                              (Compound.MolWt, ColorUtil.Default));
            cols.add(col);

            return cols.toArray(new EntityTableColumn[0]);
        }

        protected BoundedRangeModel createBoundedRangeModel () {
            // Value 100, extent 0, minimum 30, maximum 300.
            return new DefaultBoundedRangeModel (100, 0, 30, 300);
        }
    }

    protected ListViewPanel listView;
    protected RecordViewPanel recordView;
    protected JCheckBox selectedOnly;

    protected CompoundContent () {}

    public CompoundContent (ContentManager manager) throws Exception {
        super (manager);
    }

    protected Class getRegistryClass () { return CompoundRegistry.class; }
    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.compound"; }
    public String getName () { return "Compounds"; }

    protected void initContent () throws Exception {
        // Must precede super.initContent, because createListView returns this field.
        listView = new CompoundListViewPanel ();
        listView.setListSource(Compound.class, getEntities());
        super.initContent();
    }

    protected ComponentView createListView () { return listView; }
    protected ComponentView createRecordView () {
        if (recordView == null)
            recordView = new CompoundRecordViewPanel (this);
        return recordView;
    }

    public boolean isExportSupported () { return true; }
    public FileFilter[] getExportFileFilters () {
        return new FileFilter[]{ SDF, SMILES };
    }

    /**
     * Lets the user export only the selected compounds.
     */
    public JComponent getExportComponent () {
        // Created once and kept, so the user's tick carries over between exports while a selection
        // exists.
        if (selectedOnly == null)
            selectedOnly = new JCheckBox ("Selected only");
        // With nothing selected the box is disabled and forced off.
        selectedOnly.setEnabled(getSelectionCount () > 0);
        if (!selectedOnly.isEnabled())
            selectedOnly.setSelected(false);
        return selectedOnly;
    }

    /**
     * Writes the listed compounds (or the selected ones) as SD records with their id, name and
     * synonyms, or as lines of "SMILES id name"; the stream is closed at the end. Compounds
     * without a structure are left out.
     */
    public void exportData (FileFilter format, OutputStream os) 
        throws IOException {
        Entity[] entities;
        // The selection count is checked again here; when it has dropped to zero, the whole list
        // is exported even if the box is ticked.
        if (selectedOnly != null && selectedOnly.isSelected() 
            && getSelectionCount () > 0) {
            entities = getSelections ();
        }
        else {
            // Copies the list under its read lock so writers holding the write lock cannot change
            // it during the copy.
            getEntities().getReadWriteLock().readLock().lock();
            try {
                entities = getEntities().toArray(new Entity[0]);
            }
            finally {
                getEntities().getReadWriteLock().readLock().unlock();
            }
        }

        // PrintStream does not throw on write failures; it records them, which is why checkError
        // is called after the loop.
        PrintStream ps = new PrintStream (os, false, "UTF-8");
        try {
            for (Entity e : entities) {
                if (!(e instanceof Compound))
                    continue;
                Compound c = (Compound)e;
                // instrument runs before getExtObj is read, and only compounds whose ext object is
                // then a Molecule are written.
                EntityUtils.instrument(c);
                if (!(c.getExtObj() instanceof Molecule))
                    continue;

                // Works on a clone so the name and properties set below leave the compound's own
                // molecule unchanged.
                Molecule mol = ((Molecule)c.getExtObj()).cloneMolecule();
                String name = c.getName() != null ? c.getName() : "";
                // Any other filter, null included, produces SD output. A compound with id 42 and
                // no name gives the SMILES, a tab, 42, a tab and an empty name.
                if (format == SMILES) {
                    ps.println(mol.toFormat("smiles")+"\t"+c.getId()+"\t"+name);
                }
                else {
                    mol.setName(name);
                    mol.setProperty("ID", c.getId());
                    StringBuilder syns = new StringBuilder ();
                    // Synonyms are joined by newlines into one multi-line SD property, which is
                    // left out when there are none.
                    for (String s : c.getSynonyms()) {
                        if (syns.length() > 0) syns.append("\n");
                        syns.append(s);
                    }
                    if (syns.length() > 0)
                        mol.setProperty("Synonyms", syns.toString());
                    ps.print(mol.toFormat("sdf"));
                }
            }
            // checkError flushes and reports any failure so far, turning it into an IOException.
            if (ps.checkError())
                throw new IOException ("Error writing "+getName());
        }
        finally {
            // The caller's stream is closed too, also after a failure.
            ps.close();
        }
    }

    public boolean isImportSupported () { return true; }
    public FileFilter[] getImportFileFilters () {
        return new FileFilter[]{ SDF, SMILES };
    }

    /**
     * Registers every structure of the SD or SMILES file (a path or a URL) into the collection,
     * without fragments. Each property in props is stored under the field names it maps to; the
     * option "IdProp" names the property that holds the records' identifiers.
     */
    public void importData (XRef xref, String uri, Map options, 
                            Map<String, String[]> props)
        throws IOException, RegistryException {
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (xref);
        config.setGenerateFragments(false);
        if (props != null) {
            // One source property may map to several fields; for example, {"MW": ["MolWt",
            // "Weight"]} adds two property pairs.
            for (Map.Entry<String, String[]> me : props.entrySet()) {
                for (String field : me.getValue())
                    config.addProperty(me.getKey(), field);
            }
        }
        // options may be null or may lack "IdProp"; any non-null value is used through toString.
        Object idProp = options != null ? options.get("IdProp") : null;
        if (idProp != null)
            config.setIdProp(idProp.toString());

        // The uri is tried as a local path first. Only when no such file exists is it opened as a
        // URL, and a bare path then fails with MalformedURLException, which is an IOException.
        File file = new File (uri);
        InputStream is = file.exists() 
            ? new FileInputStream (file) : new URL (uri).openStream();
        try {
            logger.info("Importing "+uri+" into \""+xref.getName()+"\"...");
            getRegistry(CompoundRegistry.class).register(config, is);
        }
        finally {
            // Closes the input even when registration throws.
            is.close();
        }
    }
}
