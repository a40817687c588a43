package tripod.core;

import chemaxon.struc.Molecule;

import java.util.Date;

/**
 * Clinical trial entity. Each Ct constant names a property, and most match an accessor of the same
 * name.
 */
public interface ClinicalTrial extends Entity {
    public static final String CtStartDate = "CtStartDate";
    public static final String CtCompletionDate = "CtCompletionDate";
    public static final String CtLastUpdateDate = "CtLastUpdateDate";
    public static final String CtLastVerifiedDate = "CtLastVerifiedDate";
    public static final String CtFirstReceivedDate = "CtFirstReceivedDate";
    public static final String CtPrimaryId = "CtPrimaryId";
    public static final String CtOtherIds = "CtOtherIds";
    public static final String CtConditions = "CtConditions";
    public static final String CtInterventions = "CtInterventions";
    public static final String CtInterventionNames = "CtInterventionNames";
    public static final String CtICD9Code = "CtICD9Code";
    public static final String CtSponsors = "CtSponsors";
    public static final String CtGender = "CtGender";
    public static final String CtPhase = "CtPhase";
    public static final String CtFunder = "CtFunder";
    public static final String CtNumberEnrolled = "CtNumberEnrolled";
    public static final String CtStudyType = "CtStudyType";
    public static final String CtStudyDesign = "CtStudyDesign";
    public static final String CtStudyTitle = "CtStudyTitle";
    public static final String CtStudyUrl = "CtStudyUrl";
    public static final String CtAcronym = "CtAcronym";
    public static final String CtOutcomMeasure = "CtOutcomMeasure";
    public static final String CtSummary = "CtDescription";
    public static final String CtDescription = "CtSummary";
    public static final String CtKeywords = "CtKeywords";
    public static final String CtPubmedIds = "CtPubmedIds";
    public static final String CtInterventionMeSH = "CtInterventionMeSH";
    public static final String CtConditionMeSH = "CtConditionMeSH";


    /**
     * Intervention names are plain strings. getCtInterventions returns chemical structures and is
     * set separately through setCtInterventions.
     */
    public String[] getCtInterventionNames(); 
    public void setCtInterventionNames(String[] interventionNames);
    
    /**
     * get all pubmed ids associated with this clinical trial
     */
    public Long[] getCtPubmedIds();
    /**
     * Long[] holds boxed values, so individual elements may be null.
     */
    public void setCtPubmedIds(Long[] ids);
    
    /**
     * get all the keywords associated with this clinical trial
     */
    public String[] getCtKeywords();
    /**
     * Keywords, conditions, sponsors and MeSH terms are all exchanged as whole String arrays, not
     * added one at a time.
     */
    public void setCtKeywords(String[] keywords);
    
    /**
     * get description
     */
    public String getCtDescription();
       
    /**
     * get summary
     */
    public String getCtSummary();
    

    /**
     * get the start date
     */
    public Date getCtStartDate();
    
    /**
     * get the completion date
     */
    public Date getCtCompletionDate();
    
    /**
     * get the date of last update
     */
    public Date getCtLastUpdateDate();
    
    /**
     * get the date of last verified
     */
    public Date getCtLastVerifiedDate();
    
    /**
     * get the date of first received
     */
    public Date getCtFirstReceivedDate();
    
    /**
     * get the clinical trial protocol id
     */
    public String getCtPrimaryId();
    
    /**
     * get any alternative ids of clinical trial
     */
    public String[] getCtOtherIds();

    /**
     * get the medical indications for the clinical trial 
     */
    public String[] getCtConditions();
    
    /**
     * get the medical interventions for the clinical trial as chemical structures
     */
    public Molecule[] getCtInterventions();
    
    /**
     * get the ICD9 codes associated with the clinical trial 
     */
    public String getCtICD9Code();
    
    /**
     * get the sponsors of the clinical trial
     */
    public String[] getCtSponsors();
    
    
    /**
     * get the gender associated with the clinical trial
     */
    public String getCtGender();
    
    
    /**
     * get the study phase
     */
    public String getCtPhase();
    
    /**
     * get the funder of the clinical trial
     */
    public String getCtFunder();
    
    /**
     * get the number of estimated or actual enrolled 
     */
    public Integer getCtNumberEnrolled();
    
    /**
     * get the study type of clinical trial
     */
    public String getCtStudyType();
    
    /**
     * get the study design, describe allocation, double-blinded, etc.
     */
    public String getCtStudyDesign();
    
    /**
     * get the study title of clinical trial
     */
    public String getCtStudyTitle();
    
    
    /**
     * get the study url
     */
    public String getCtStudyUrl();
    
    /**
     * get the condition MeSH terms
     */
    public String[] getCtConditionMeSH();
    
    /**
     * get the intervention MeSH terms
     */
    public String[] getCtInterventionMeSH();
    
    /**
     * All five date properties use java.util.Date, a mutable type.
     */
    public void setCtStartDate(Date startDate);
    
    public void setCtCompletionDate(Date completionDate);
    
    public void setCtLastUpdateDate(Date lastUpdateDate);

    public void setCtLastVerifiedDate(Date lastVerifiedDate);    
    
    public void setCtFirstReceivedDate(Date firstReceivedDate);
    
    public void setCtPrimaryId(String primaryId);
    
    /**
     * Alternative ids are kept apart from the single primary id set by setCtPrimaryId.
     */
    public void setCtOtherIds(String[] otherIds);

    public void setCtConditions(String[] conditions);
    
    /**
     * Takes Molecule structures, which pairs with the chemaxon import above.
     */
    public void setCtInterventions(Molecule[] interventions);
    
    public void setCtICD9Code(String icd9Code);
    
    public void setCtSponsors(String[] sponsors);
    
    public void setCtGender(String gender);
    
    public void setCtPhase(String phase);
    
    public void setCtFunder(String funder);
    
    /**
     * Integer rather than int, so an unknown enrollment count can be null.
     */
    public void setCtNumberEnrolled(Integer numberEnrolled);
    
    public void setCtStudyType(String studyType);
    
    public void setCtStudyDesign(String studyDesign);

    public void setCtStudyTitle(String studyTitle);

    public void setCtStudyUrl(String studyUrl);

    /**
     * The acronym and outcome measure getters are declared at the end, after the setters.
     */
    public void setCtAcronym(String acronym);
    
    /**
     * The spelling matches the CtOutcomMeasure key and getter.
     */
    public void setCtOutcomMeasure (String outcomMeasure);
    
    /**
     * The description and summary setters pair with getCtDescription and getCtSummary declared
     * above.
     */
    public void setCtDescription (String description);
    
    public void setCtSummary (String summary);
    
    public String getCtAcronym();
    
    public String getCtOutcomMeasure();
    
}
