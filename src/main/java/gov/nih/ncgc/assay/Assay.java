package gov.nih.ncgc.assay;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Description of an assay, or of one level of an assay path (source, group, protocol, ...). A
 * leaf carries the result types (columns) of its data, keyed by TID. TIDs run from 1 to
 * getResultSize(), because callers size lookup tables by getResultSize()+1.
 */
public class Assay implements Serializable {
    private static final long serialVersionUID = 12242007L;

    /**
     * Activity outcome method. The ordinal is stored in databases and equals PubChem's
     * activity-outcome-method code (other 0, screening 1, confirmatory 2, summary 3), so the
     * declaration order must not change.
     */
    public enum AOM {
        Other,
        Screening,
        Confirmatory,
        Summary
    }

    public static final char PATH_SEPARATOR = '/';

    private int aid; // 0 means no AID
    private String name;
    private String sourceID;
    private String sourceName;
    private String description;
    private String protocol;
    private String comment;
    private String grant;
    private int category; // PubChem project-category code, 0 if none
    private int displayOptions;
    private AOM outcomeMethod = AOM.Other;
    // insertion order is the column order; the key is the TID
    private Map<Integer, ResultType> results = 
        new LinkedHashMap<Integer, ResultType>();
    private Collection<Integer> aids = new TreeSet<Integer>(); // related assays
    private Collection<Long> pubs = new TreeSet<Long>(); // PubMed ids
    private Collection<Integer> genes = new TreeSet<Integer>(); // Entrez gene ids

    public Assay () {
    }

    public Assay (String name) {
        this.name = name;
    }

    public Assay (int aid) {
        this.aid = aid;
    }

    public int getAID () { return aid; }
    public void setAID (int aid) { this.aid = aid; }

    public String getName () { return name; }
    public void setName (String name) { this.name = name; }

    public String getSourceID () { return sourceID; }
    public void setSourceID (String sourceID) { this.sourceID = sourceID; }

    public String getSourceName () { return sourceName; }
    public void setSourceName (String sourceName) { 
        this.sourceName = sourceName; 
    }

    public String getDescription () { return description; }
    public void setDescription (String description) { 
        this.description = description; 
    }

    public String getProtocol () { return protocol; }
    public void setProtocol (String protocol) { this.protocol = protocol; }

    public String getComment () { return comment; }
    public void setComment (String comment) { this.comment = comment; }

    public String getGrant () { return grant; }
    public void setGrant (String grant) { this.grant = grant; }

    public int getCategory () { return category; }
    public void setCategory (int category) { this.category = category; }

    public void setDisplayOptions (int options) { displayOptions = options; }

    public AOM getOutcomeMethod () { return outcomeMethod; }
    public void setOutcomeMethod (AOM outcomeMethod) { 
        this.outcomeMethod = outcomeMethod; 
    }

    /**
     * A result type with the TID of an existing one replaces it in place.
     */
    public void addResult (ResultType rt) { results.put(rt.getTID(), rt); }
    public ResultType getResult (int tid) { return results.get(tid); }
    public Enumeration<ResultType> getResults () {
        return Collections.enumeration(results.values());
    }
    public int getResultSize () { return results.size(); }

    public void addAID (int aid) { aids.add(aid); }
    public Collection<Integer> getAIDs () { return aids; }

    public void addPublication (long pmid) { pubs.add(pmid); }
    public Collection<Long> getPublications () { return pubs; }

    public void addGene (int gene) { genes.add(gene); }
    public Collection<Integer> getGenes () { return genes; }

    /**
     * Two assays with AIDs are equal when the AIDs are; otherwise the names decide. So new
     * Assay("x") matches a tree assay named "x" that has an AID, and new Assay(997) matches the
     * assay with AID 997 whatever its name.
     */
    @Override
    public boolean equals (Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Assay)) return false;
        Assay a = (Assay)obj;
        if (aid > 0 && a.aid > 0) return aid == a.aid;
        return name != null && name.equals(a.name);
    }

    /**
     * No single field is shared by every pair that equals accepts (the AID or the name may
     * decide), so the hash is constant.
     */
    @Override
    public int hashCode () { return 0; }

    /**
     * The tree label: the name, or the AID when there is no name.
     */
    @Override
    public String toString () {
        return name != null ? name : String.valueOf(aid);
    }

    public String toVerboseString () {
        StringBuilder sb = new StringBuilder ();
        sb.append("AID: "+aid+"\n");
        sb.append("Name: "+name+"\n");
        sb.append("Source: "+sourceName+" ["+sourceID+"]\n");
        sb.append("Outcome method: "+outcomeMethod+"\n");
        sb.append("Description: "+description+"\n");
        sb.append("Protocol: "+protocol+"\n");
        sb.append("Comment: "+comment+"\n");
        sb.append("Results: "+results.size()+"\n");
        for (ResultType rt : results.values()) {
            sb.append("  "+rt.getTID()+" "+rt.getName()+" "+rt.getType()
                      +" "+rt.getUnit()
                      +(rt.isActiveConcentration() ? " (AC)" : "")+"\n");
        }
        return sb.toString();
    }

    /**
     * Path name of the form /name1/name2/...; a '/' or '\' inside a name is escaped with '\', so
     * parseAssayPathName gives the names back.
     */
    public static String getAssayPathName (Assay[] path) {
        StringBuilder sb = new StringBuilder ();
        for (Assay a : path) {
            sb.append(PATH_SEPARATOR);
            String name = a.toString();
            for (int i = 0; i < name.length(); ++i) {
                char ch = name.charAt(i);
                if (ch == PATH_SEPARATOR || ch == '\\')
                    sb.append('\\');
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String[] parseAssayPathName (String pathname) {
        Vector<String> names = new Vector<String>();
        StringBuilder name = null;
        for (int i = 0; i < pathname.length(); ++i) {
            char ch = pathname.charAt(i);
            if (ch == '\\' && i+1 < pathname.length()) {
                if (name == null) name = new StringBuilder ();
                name.append(pathname.charAt(++i));
            }
            else if (ch == PATH_SEPARATOR) {
                if (name != null) names.add(name.toString());
                name = new StringBuilder ();
            }
            else {
                if (name == null) name = new StringBuilder ();
                name.append(ch);
            }
        }
        if (name != null) names.add(name.toString());
        return names.toArray(new String[0]);
    }
}
