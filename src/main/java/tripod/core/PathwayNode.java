package tripod.core;

import java.io.Serializable;

/**
 * A data node of a pathway: its database id, label, kind and the database the id is from.
 * Nodes order by id (a null id first), so that a sorted node list doesn't depend on input order.
 */
public class PathwayNode implements Comparable<PathwayNode>, Serializable {
    private static final long serialVersionUID = 0x1L;

    public enum NodeType {
        gene,
        metabolite,
        protein,
        unknown
    }

    private String id;
    private String name;
    private NodeType type;
    private String database;

    public PathwayNode (String id, String name, NodeType type, String database) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.database = database;
    }

    public String getId () { return id; }
    public String getName () { return name; }
    public NodeType getType () { return type; }
    public String getDatabase () { return database; }

    public int compareTo (PathwayNode node) {
        if (id == null) {
            return node.id == null ? 0 : -1;
        }
        return node.id == null ? 1 : id.compareTo(node.id);
    }

    public String toString () {
        return "PathwayNode{id="+id+",name="+name+",type="+type
            +",database="+database+"}";
    }
}
