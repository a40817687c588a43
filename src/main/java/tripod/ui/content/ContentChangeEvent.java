package tripod.ui.content;

import java.util.EventObject;

/**
 * A named property of a Content changed, e.g. "size", "busy", "xref", "content", "selection",
 * "entity", "view", "status", "state" or "error".
 */
public class ContentChangeEvent extends EventObject {
    private String name;
    private Object oldValue, newValue;

    public ContentChangeEvent (Content content, String name, 
                               Object oldValue, Object newValue) {
        super (content);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Content getContent () { return (Content)getSource (); }
    public String getName () { return name; }
    public Object getOldValue () { return oldValue; }
    public Object getNewValue () { return newValue; }

    public String toString () {
        return getClass().getSimpleName()+"{content="+getSource()
            +",name="+name+",old="+oldValue+",new="+newValue+"}";
    }
}
