/*
 * Base for assay sources: it holds a name, URL and selection model, and keeps two groups of result
 * listeners, one global and one keyed by assay path. Subclasses implement getAssayResults and call
 * fireAssayResultsUpdate as results arrive. Each update goes first to the listeners registered for
 * that path and then to every global listener. All listener methods lock on the instance.
 * Serialization keeps only the name, URL and model, so listeners must be registered again after
 * deserialization.
 */
package gov.nih.ncgc.assay;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractAssaySource 
    implements AssaySource, Serializable {
    private static final long serialVersionUID = 12242007;

    private String name, url;
    private AssaySelectionModel model;
    /**
     * Global listeners receive updates for every path, and they are never checked for
     * cancellation.
     */
    protected Vector<AssayResultsListener> listeners = 
        new Vector<AssayResultsListener>();
    /**
     * Per-path listeners, keyed by the string Assay.getAssayPathName returns for the path; a key's
     * list is created on the first add for it.
     */
    protected Map<String, Vector<AssayResultsListener>> assayListeners = 
        new HashMap<String, Vector<AssayResultsListener>>();

    public AbstractAssaySource () {
    }

    public AbstractAssaySource (String name) {
        this.name = name;
    }

    public AbstractAssaySource (String name, String url) {
        this.name = name;
        this.url = url;
    }
    
    public String getName () { return name; }
    public void setName (String name) { this.name = name; }

    public String getURL () { return url; }
    public void setURL (String url) { this.url = url; }

    public AssaySelectionModel getSelectionModel () { return model; }
    public void setSelectionModel (AssaySelectionModel model) { 
        this.model = model;
    }

    public synchronized void addAssayResultsListener 
        (AssayResultsListener l) {
        listeners.add(l);
    }

    public synchronized void removeAssayResultsListener 
        (AssayResultsListener l) {
        listeners.remove(l);
    }

    public synchronized void addAssayResultsListener 
        (Assay[] path, AssayResultsListener l) {
        String name = Assay.getAssayPathName(path);
        Vector<AssayResultsListener> arl = assayListeners.get(name);
        if (arl == null) 
            assayListeners.put(name, arl = new Vector<AssayResultsListener>());
        arl.add(l);
    }

    public synchronized void removeAssayResultsListener 
        (Assay[] path, AssayResultsListener l) {
        Vector<AssayResultsListener> arl = 
            assayListeners.get(Assay.getAssayPathName(path));
        // An unknown path is ignored, and a list emptied by removal stays in the map.
        if (arl != null) {
            arl.remove(l);
        }
    }

    protected synchronized void fireAssayResultsUpdate 
        (Assay[] path, Substance substance, AssayResults results) {
        String name = Assay.getAssayPathName(path);
        Vector<AssayResultsListener> arl = assayListeners.get(name);
        if (arl != null) {
            // Canceled listeners are collected and removed after the loop, because removing from
            // arl while iterating it with for-each would throw ConcurrentModificationException.
            Vector<AssayResultsListener> cancels = new Vector<AssayResultsListener>();
            for (AssayResultsListener l : arl) {
                if (l.isCanceled()) {
                    cancels.add(l);
                }
                else {
                    // Each listener gets its own event object, so one listener changing it through
                    // its setters does not affect the others.
                    l.update(new AssayResultsEvent
                             (AbstractAssaySource.this, substance, results));
                }
            }

            for (AssayResultsListener l : cancels) {
                arl.remove(l);
            }
        }

        for (AssayResultsListener l : listeners) {
            l.update(new AssayResultsEvent
                     (AbstractAssaySource.this, substance, results));
        }
    }

    public abstract void getAssayResults (Assay[] path) 
        throws Exception;

    private void writeObject (java.io.ObjectOutputStream out)
        throws IOException {
        out.writeObject(name);
        out.writeObject(url);
        out.writeObject(model);
    }

    private void readObject (java.io.ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        // Fields are read in the order writeObject wrote them; the listener collections are not in
        // the stream and start empty.
        name = (String)in.readObject();
        url = (String)in.readObject();
        model = (AssaySelectionModel)in.readObject();
        listeners = new Vector<AssayResultsListener>();
        assayListeners = new HashMap<String, Vector<AssayResultsListener>>();
    }
}
