/*
 * Holds the fields of a clinical-trial record in the keyed value store inherited from
 * DefaultEntity, and can fill such a record from a ClinicalTrials.gov study XML document. Each
 * field is read and written as an array under a "Ct..." key. The static parser builds a XOM tree
 * with external entity and DTD loading turned off. It then runs one XPath query per field and
 * passes the matched text through the setters, with dates going through parseDate first. Setting
 * the primary id or study title also sets the entity's Id or Name, so equality, hashing and
 * getName follow those fields.
 */
package tripod.core;

import chemaxon.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;

public class DefaultClinicalTrial extends DefaultEntity implements ClinicalTrial {
    private static final long serialVersionUID = -4199416009056642167L;

    /**
     * Returns the first value stored under the key, or null when the key holds nothing; the
     * single-valued setters store their argument as a one-element array.
     */
    protected String getValue (String field) {
        String[] value = get (field, new String[0]);
        return value.length > 0? value[0]: null;
    }

    @Override
    public boolean equals (Object o) {
        // Equality depends only on the primary id: any ClinicalTrial with the same non-null id is
        // equal whatever its other fields, and an object whose id is null equals nothing, itself
        // included.
        if (!(o instanceof ClinicalTrial))
            return false;
        
        ClinicalTrial p = (ClinicalTrial)o;
        return p.getCtPrimaryId() != null && p.getCtPrimaryId().equals(getCtPrimaryId());
    }

    @Override
    public int hashCode () {
        // Agrees with equals: equal trials share a non-null primary id, so hashing that id keeps
        // them together; a null id hashes to 0.
        return getCtPrimaryId() != null ? getCtPrimaryId().hashCode() : 0;
    }

    public String toStringCompact () {
        // Only the first condition and first sponsor are shown, with "NA" when the array is null
        // or empty; for example, conditions {"Asthma","COPD"} gives condition=Asthma.
        String[] conditions = getCtConditions ();
        String cond = conditions == null || conditions.length == 0 
            ? "NA" : conditions[0];
        String[] sponsors = getCtSponsors ();
        String sponsor = sponsors == null || sponsors.length == 0
            ? "NA" : sponsors[0];
        
        return "CT(" + getId() + ")[pid=" + getCtPrimaryId()+
            ", condition=" + cond +", sponsor=" + sponsor + "]";
    }
    
    public DefaultClinicalTrial () {
    }

    public DefaultClinicalTrial (ClinicalTrial clinicalTrial) {
        super (clinicalTrial);
    }

    public String[] getCtKeywords() {
        return get ("CtKeywords", new String[0]);
    }

    public void setCtKeywords(String[] keywords) {
        set ("CtKeywords", keywords);
    }

    public String getCtDescription() {
        return getValue ("CtSummary"); // description is stored under CtSummary
    }

    public String getCtSummary() {
        return getValue ("CtDescription");// summary is stored under CtDescription
    }
    
    public Date getCtStartDate() {
        return (Date)get ("CtStartDate");
    }

    public Date getCtCompletionDate() {
        return (Date)get ("CtCompletionDate");
    }

    public Date getCtLastUpdateDate() {
        return (Date)get ("CtLastUpdateDate");
    }

    public Date getCtLastVerifiedDate() {
        return (Date)get ("CtLastVerifiedDate");
    }

    public Date getCtFirstReceivedDate() {
        return (Date)get ("CtFirstReceivedDate");
    }

    public String getCtPrimaryId() {
        return getValue ("CtPrimaryId");
    }

    public String[] getCtOtherIds() {
        return get ("CtOtherIds", new String[0]);
    }

    public String[] getCtConditions() {
        return get ("CtConditions", new String[0]);
    }

    public Molecule[] getCtInterventions() {
        return get ("CtInterventions", new Molecule[0]);
    }

    public String getCtICD9Code() {
        return getValue ("CtICD9Code");
    }

    public String[] getCtSponsors () {
        return get ("CtSponsors", new String[0]);
    }
    
    public String getCtGender() {
        return getValue ("CtGender");
    }

    public String getCtPhase() {
        return getValue ("CtPhase");
    }

    public String getCtFunder() {
        return getValue ("CtFunder");
    }

    public Integer getCtNumberEnrolled() {
        return (Integer)get ("CtNumberEnrolled");
    }

    public String getCtStudyType() {
        return getValue ("CtStudyType");
    }

    public String getCtStudyDesign() {
        return getValue ("CtStudyDesign");
    }

    public String getCtStudyTitle() {
        return getValue ("CtStudyTitle");
    }

    /**
     * The entity name is the study title, which setCtStudyTitle also copies into Name.
     */
    public String getName () { 
        return getCtStudyTitle ();
    }
    
    public String getCtStudyUrl() {
        return getValue ("CtStudyUrl");
    }

    public String getCtAcronym() {
        return getValue ("CtAcronym");
    }

    public String getCtOutcomMeasure() {
        return getValue ("CtOutcomMeasure");
    }
    
    /**
     * Each date setter wraps its argument in a one-element array, so passing null stores an array
     * holding null rather than removing the field.
     */
    public void setCtStartDate(Date startDate) {
        set ("CtStartDate", new Date[]{startDate});
    }

    public String[] getCtConditionMeSH() {
        return get ("CtConditionMeSH", new String[0]);
    }

    public String[] getCtInterventionMeSH() {
        return get ("CtInterventionMeSH", new String[0]);
    }

    public void setCtCompletionDate(Date completionDate) {
        set ("CtCompletionDate", new Date[]{completionDate});
    }

    public void setCtLastUpdateDate(Date lastUpdateDate) {
        set ("CtLastUpdateDate", new Date[]{lastUpdateDate});
    }

    public void setCtLastVerifiedDate(Date lastVerifiedDate) {
        set ("CtLastVerifiedDate", new Date[]{lastVerifiedDate});
    }

    public void setCtFirstReceivedDate(Date firstReceivedDate) {
        set ("CtFirstReceivedDate", new Date[]{firstReceivedDate});
    }

    public void setCtPrimaryId(String primaryId) {
        set ("CtPrimaryId", new String[]{primaryId});
        set ("Id", new String[]{primaryId}); // set the entity id
    }

    public void setCtOtherIds(String[] otherIds) {
        set ("CtOtherIds", otherIds);
    }

    public void setCtConditions(String[] conditions) {
        set ("CtConditions", conditions);
    }

    public void setCtInterventions(Molecule[] interventions) {
        set ("CtInterventions", interventions);
    }

    public void setCtICD9Code(String iCD9Code) {
        set ("CtICD9Code", new String[]{iCD9Code});
    }

    public void setCtSponsors(String[] sponsors) {
        set ("CtSponsors", sponsors);
    }

    public void setCtGender(String gender) {
        set ("CtGender", new String[]{gender});
    }

    public void setCtPhase(String phase) {
        set ("CtPhase", new String[]{phase});
    }

    public void setCtFunder(String funder) {
        set ("CtFunder", new String[]{funder});
    }

    public void setCtNumberEnrolled(Integer numberEnrolled) {
        set ("CtNumberEnrolled", new Integer[]{numberEnrolled});
    }

    public void setCtStudyType(String studyType) {
        set ("CtStudyType", new String[]{studyType});
    }

    public void setCtStudyDesign(String studyDesign) {
        set ("CtStudyDesign", new String[]{studyDesign});
    }

    public void setCtStudyTitle(String studyTitle) {
        set ("CtStudyTitle", new String[]{studyTitle});
        set ("Name", new String[]{studyTitle}); // set the entity name
    }

    public void setCtStudyUrl(String studyUrl) {
        set ("CtStudyUrl", new String[]{studyUrl});
    }

    public void setCtAcronym(String acronym) {
        set ("CtAcronym", new String[]{acronym});
    }

    public void setCtOutcomMeasure(String outcomMeasure) {
        set ("CtOutcomMeasure", new String[]{outcomMeasure});
    }

    public void setCtDescription(String description) { // stored under CtSummary
        set ("CtSummary", new String[]{description});
    }

    public void setCtSummary(String summary) { // stored under CtDescription
        set("CtDescription", new String[]{summary});
    }

    @Override
    public String[] getCtInterventionNames() {
	return get ("CtInterventionNames", new String[0]);
    }

    @Override
    public void setCtInterventionNames(String[] names) {
	set ("CtInterventionNames", names);
    }
    
    @Override
    public Long[] getCtPubmedIds() {
        return get ("CtPubmedIds", new Long[0]);
    }
    
    @Override
    public void setCtPubmedIds(Long[] ids) {
        set ("CtPubmedIds", ids);
    }

    /**
     * Create a parser that does not resolve external entities or DTDs.
     */
    static private Builder createParser () {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Turning off external general and parameter entities and the external DTD load keeps
            // the parser from fetching outside resources while reading a study file; the last flag
            // is a Xerces feature name.
            factory.setFeature
                ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature
                ("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature
                ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new Builder(factory.newSAXParser().getXMLReader());
        }
        catch (Exception ex) {
            // If the SAX factory rejects any of these features or cannot create a reader, a
            // default XOM Builder without those settings is returned instead.
            return new Builder();
        }
    }
    
    /**
     * Parse a study XML document from ClinicalTrials.gov
     */
    static public ClinicalTrial parseCTGovStudy (InputStream is)
        throws ParsingException, IOException {
        // The record starts empty and each field below is filled only if its element is found, so
        // absent elements leave the matching getter returning null or an empty array.
        DefaultClinicalTrial dct = new DefaultClinicalTrial ();
        Builder parser = createParser();
        nu.xom.Document doc = parser.build(is);
        
        // Every query uses the // axis, so an element matches anywhere in the document;
        // single-valued fields are set only when exactly one element matches, and two or more
        // matches leave the field unset.
        Nodes nodes = doc.query ("//required_header/url");
        if (nodes.size() == 1)
            dct.setCtStudyUrl(nodes.get(0).getValue());
        
        nodes = doc.query ("//id_info/nct_id");
        if (nodes.size() == 1)
            dct.setCtPrimaryId(nodes.get(0).getValue());

        // The official title is preferred; the brief title is used only when there is not exactly
        // one official_title element.
        nodes = doc.query ("//official_title"); 
        if (nodes.size() == 1)
            dct.setCtStudyTitle(nodes.get(0).getValue());
        else {
            nodes = doc.query ("//brief_title"); 
            if (nodes.size() == 1) {
                dct.setCtStudyTitle(nodes.get(0).getValue());
            }
        }

        // Sponsors list the lead sponsor first, then collaborators in document order; the array is
        // always set, and is empty when neither appears.
        List<String> tokens = new ArrayList<String>();
        nodes = doc.query ("//sponsors/lead_sponsor/agency");
        if (nodes.size() == 1) {
            tokens.add(nodes.get(0).getValue());
        }
        nodes = doc.query ("//sponsors/collaborator/agency");
        if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); ++i)
                tokens.add(nodes.get(i).getValue());
        }
        dct.setCtSponsors(tokens.toArray(new String[0]));

        nodes = doc.query ("//phase");
        if (nodes.size() == 1)
            dct.setCtPhase(nodes.get(0).getValue());
        
        nodes = doc.query ("//study_type");
        if (nodes.size() == 1)
            dct.setCtStudyType(nodes.get(0).getValue());

        nodes = doc.query ("//study_design");
        if (nodes.size() == 1)
            dct.setCtStudyDesign(nodes.get(0).getValue());
        
        // This matches only elements named exactly condition, so mesh terms under condition_browse
        // are not picked up here; the array is set only when at least one exists.
        nodes = doc.query ("//condition");
        if (nodes.size() > 0) {
            String[] conds = new String[nodes.size()];
            for (int i = 0; i < nodes.size(); ++i)
                conds[i] = nodes.get(i).getValue();
            dct.setCtConditions(conds);
        }

        // Enrollment text is parsed with Integer.valueOf, so text that is not a plain integer
        // throws NumberFormatException out of this method.
        nodes = doc.query ("//enrollment");
        if (nodes.size() == 1)
            dct.setCtNumberEnrolled(Integer.valueOf(nodes.get(0).getValue()));
        
        // Dates that parseDate cannot read are stored as null rather than skipped.
        nodes = doc.query ("//start_date");
        if (nodes.size() == 1) {
            dct.setCtStartDate(parseDate (nodes.get(0).getValue()));
        }

        nodes = doc.query ("//last_updated");
        if (nodes.size() == 1) {
            dct.setCtLastUpdateDate(parseDate (nodes.get(0).getValue()));
        }
        
        nodes = doc.query ("//completion_date");
        if (nodes.size() == 1) {
            dct.setCtCompletionDate(parseDate (nodes.get(0).getValue()));
        }

        // drug interventions only
        nodes = doc.query ("//intervention");
	List<String> names = new ArrayList<String>();
        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.get(i);
            Nodes tmp = node.query("intervention_type");
            // Only interventions whose type is exactly "Drug" (case-sensitive) contribute; each
            // name is trimmed, and the names array is set only when at least one drug was found.
            if (tmp.size() == 1 && tmp.get(0).getValue().equals("Drug")) {
                tmp = node.query("intervention_name");
                if (tmp.size() == 1) {
                    String name = tmp.get(0).getValue();
		    names.add(name.trim());
                }
            }
        }
	if (names.size() > 0) {
	    dct.setCtInterventionNames(names.toArray(new String[0]));
	}

        nodes = doc.query ("//brief_summary/textblock");
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < nodes.size(); ++i) {
                // Each textblock is trimmed and every run of whitespace, line breaks included, is
                // collapsed to one space, then followed by a newline, so two blocks give two
                // lines; with no match the field is set to an empty string.
                sb.append(nodes.get(i).getValue().trim()
                    .replaceAll("\\s+"," ")).append("\n");
        }
        dct.setCtSummary(sb.toString());

        nodes = doc.query ("//detailed_description/textblock");
        sb = new StringBuffer ();
        for (int i = 0; i < nodes.size(); ++i) {
            sb.append(nodes.get(i).getValue().trim()
                .replaceAll("\\s+"," ")).append("\n");
        }
        dct.setCtDescription(sb.toString());

        nodes = doc.query ("//keyword");
        if (nodes.size() > 0) {
            String[] keywords = new String[nodes.size()];
            for (int i = 0; i < nodes.size(); ++i)
                keywords[i] = nodes.get(i).getValue();
            dct.setCtKeywords(keywords);
        }
	
	// pubmed publications ids
        nodes = doc.query ("//reference/PMID");
        if (nodes.size() > 0) {
            Vector<Long> ids = new Vector<>();
            for (int i = 0; i < nodes.size(); ++i) {
		// Non-numeric PMID values are skipped, so the array can be shorter than the number of
		// matches, or set while empty.
		try{
		    ids.add(Long.valueOf(nodes.get(i).getValue()));
		}catch(NumberFormatException ex){
		    // ignore
		}
            }
            dct.setCtPubmedIds(ids.toArray(new Long[0]));
        } 
	
	// condition mesh terms
        nodes = doc.query ("//condition_browse/mesh_term");
	// Mesh terms are appended one at a time with add, keeping document order.
	for (int i = 0; i < nodes.size(); ++i) {
	    dct.add("CtConditionMeSH", nodes.get(i).getValue());   
	}
	
	// intervention mesh terms
        nodes = doc.query ("//intervention_browse/mesh_term");
	for (int i = 0; i < nodes.size(); ++i) {
	    dct.add("CtInterventionMeSH", nodes.get(i).getValue());   
	}
	
        return dct;
    }

    /**
     * Chooses the pattern by whether a comma is present: "March 15, 2010" is read as month, day
     * and year, while "March 2010" is read as month and year and yields the first of that month at
     * midnight. Month names are matched in the default locale.
     */
    static private Date parseDate (String dateString) {
        DateFormat fmt;
        if (dateString.indexOf(",") >= 0) {
            fmt = new SimpleDateFormat ("MMMMM dd, yyyy");
        }
        else {
            fmt = new SimpleDateFormat ("MMMM yyyy");
        }

        try {
            return fmt.parse(dateString);
        }
        catch (ParseException e) {
            // Unreadable text yields null, which the callers store as the date.
            return null;
        }
    }

    public static void main (String[] argv) throws Exception {
        // Each argument is parsed as a study XML file and the result printed through its toString;
        // with no arguments a usage line is printed and the process exits with status 1.
        if (argv.length == 0) {
            System.out.println("Usage: DefaultClinicalTrial XML...");
            System.exit(1);
        }
        
        for (String f : argv) {
            ClinicalTrial ct = parseCTGovStudy (new FileInputStream (f));
            System.out.println(ct);
        }
    }
}
