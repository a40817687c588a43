/*
 * Turns drug label XML documents in the HL7 v3 namespace into semicolon-separated lines on
 * standard output. It prints one line per product that has an active ingredient and whose code
 * element carries a code attribute. main feeds each argument to parse, either directly or, for a
 * zip archive, by copying every .xml entry to a temporary file first, and one shared Builder
 * parses every document. parse finds the product nodes and walks a chain of fallback XPath queries
 * to reach the ingredient and substance. It then formats the name, dosage form, strength and
 * codes, and appends a moiety code when it differs from the substance code.
 */
package tripod.util.registrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.XPathContext;

public class ParseDrugLabel {
    static final Logger logger = Logger.getLogger(ParseDrugLabel.class.getName());

    /**
     * Built once per instance by createBuilder and reused by every parse call on that instance.
     */
    Builder builder = createBuilder ();

    ParseDrugLabel () {
    }

    // parser with external entities and external DTD loading turned off
    static Builder createBuilder () {
        // If the factory rejects a feature or the reader can't be created, a warning is logged and
        // a default Builder is returned, so construction goes on but the feature settings then
        // don't apply.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so the fda-prefixed XPath queries in parse can match
            // elements in the HL7 v3 namespace.
            factory.setNamespaceAware(true);
            factory.setFeature
                ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature
                ("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature
                ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            return new Builder (reader);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Can't configure XML parser", ex);
            return new Builder ();
        }
    }

    void parse (OutputStream os, InputStream is) throws Exception {
        // Autoflush is on, so each println pushes the finished line to os right away.
        PrintStream out = new PrintStream (os, true);
        
        Document doc = builder.build(is);
        // Binds the prefix fda to the HL7 v3 namespace; every query below depends on it, since
        // unprefixed names would not match elements in that namespace.
        XPathContext xpc = new XPathContext ("fda", "urn:hl7-org:v3");
        // first, get the product node
        Nodes products = doc.query
            ("//fda:manufacturedProduct/fda:manufacturedProduct", xpc);
        // Falls back to manufacturedMedicine only when no nested manufacturedProduct exists
        // anywhere in the document, so the two forms are never mixed in one run.
        if (products.size() == 0) { // try this
            products = doc.query
                ("//fda:manufacturedProduct/fda:manufacturedMedicine", xpc);
        }

        for (int i = 0; i < products.size(); ++i) {
            Node p = products.get(i);
            // name, code and formCode are treated as required: get(0) on an empty result throws,
            // which aborts the whole document, not just this product.
            Element name = (Element)p.query("fda:name", xpc).get(0);
            Element code = (Element)p.query("fda:code", xpc).get(0);
            Element form = (Element)p.query("fda:formCode", xpc).get(0);
            Nodes nodes = p.query("fda:ingredient[@classCode='ACTIB']", xpc);
            // Lookup order is ingredient with classCode ACTIB, then ACTIM, then activeIngredient,
            // then an ACTIB ingredient under part/partProduct; the first non-empty match wins and
            // only its first element is used.
            Element ingredient;
            if (nodes.size() > 0) {
                ingredient = (Element)nodes.get(0);
            }
            else {
                // see if it's ACTIM
                nodes = p.query("fda:ingredient[@classCode='ACTIM']", xpc);
                if (nodes.size() > 0) {
                    ingredient = (Element)nodes.get(0);
                }
                else {
                    // see if it's under activeIngredient instead
                    nodes = p.query("fda:activeIngredient", xpc);
                    if (nodes.size() > 0) {
                        ingredient = (Element)nodes.get(0);
                    }
                    else {
                        // or yet further down in part
                        nodes = p.query
                            ("fda:part/fda:partProduct"
                             +"/fda:ingredient[@classCode='ACTIB']", xpc);

                        if (nodes.size() > 0) {
                            ingredient = (Element)nodes.get(0);
                        }
                        else {                          
                            // A product with no ingredient under any of the four paths produces no
                            // output at all.
                            logger.warning
                                ("No active ingredient found for product "
                                 +code.getAttributeValue("code"));
                            continue;
                        }
                    }
                }
            }
            
            // Products whose code element has no code attribute are skipped without a message.
            if (null != code.getAttribute("code")) {
                String NDC = code.getAttribute("code").getValue();
                String productName = strip (name.getValue());
                String suffix = "";
                // getValue includes the suffix's text, so the name already contains it; the name
                // is rebuilt as the text before its first occurrence plus the suffix. For example
                // 'Foo\n   XR' strips to 'Foo XR', suffix 'XR' is found at 4, giving 'Foo' + ' ' +
                // 'XR'. Text after the suffix is dropped, and a suffix at position 0 or not found
                // leaves the name as is.
                nodes = name.query("fda:suffix", xpc);
                if (nodes.size() > 0) {
                    suffix = strip (((Element)nodes.get(0)).getValue());
                    int pos = productName.indexOf(suffix);
                    if (pos > 0) {
                        productName = productName.substring(0,pos).trim()
                            +" "+suffix;
                    }
                }
                // Prints the first three fields without a newline; later fields are appended to
                // the same line, which only one of the println calls below ends.
                out.print(NDC+";"+productName
                          +";"+form.getAttribute("displayName")
                          .getValue().toLowerCase());
                
                nodes = ingredient.query("fda:ingredientSubstance", xpc);
                Element substance;
                if (nodes.size() > 0) {
                    substance = (Element)nodes.get(0);
                }
                else {
                    // s'pose to be below activeIngredient instead?
                    nodes = ingredient.query
                        ("fda:activeIngredientSubstance", xpc);
                    if (nodes.size() > 0) {
                        substance = (Element)nodes.get(0);
                    }
                    else {
                        logger.warning("No active substance found");
                        // Ends the line after just three fields, so output rows can have different
                        // field counts.
                        out.println();
                        continue;
                    }
                }
                String activeIngredient = strip 
                    (substance.query("fda:name",xpc).get(0).getValue());
                // The substance's first name and code children are required; an empty result
                // throws and aborts the document.
                String activeUNII = ((Element)substance.query("fda:code", xpc)
                                     .get(0)).getAttribute("code").getValue();
                
                Element num = (Element)ingredient
                    .query("fda:quantity/fda:numerator",xpc).get(0);
                Element den = (Element)ingredient
                    .query("fda:quantity/fda:denominator",xpc).get(0);
                // The denominator unit comes from its unit attribute, else from the displayName of
                // its first translation child, else stays empty.
                String denu = "";
                if (null != den.getAttribute("unit")) {
                    denu = den.getAttribute("unit").getValue();
                }
                else {
                    nodes = den.query("fda:translation", xpc);
                    if (nodes.size() > 0) {
                        denu = ((Element)nodes.get(0))
                            .getAttribute("displayName").getValue();
                    }
                }

                String denv = "";
                if (null != den.getAttribute("value")) {
                    denv = den.getAttribute("value").getValue();
                }

                // Shapes the 'in ...' part of the strength: unit '1' adds nothing, 5 mL becomes '
                // in 1 teaspoon', and anything else becomes ' in <value> <unit>', e.g. value 10
                // with unit mL gives ' in 10 mL'.
                if (denu.equals("1")) {
                    denu = "";
                }
                else if (denu.equals("mL") && denv.equals("5")) {
                    denu = " in 1 teaspoon";
                }
                else {
                    denu = " in "+denv+" "+denu;
                }

                String numu = "";
                if (null != num.getAttribute("unit")) {
                    numu = num.getAttribute("unit").getValue();
                }
                else {
                    nodes = num.query("fda:translation", xpc);
                    if (nodes.size() > 0) {
                        numu = ((Element)nodes.get(0))
                            .getAttribute("displayName").getValue();
                    }
                }

                // With no value attribute, the value falls back to the first translation's
                // displayName, the same text the unit falls back to when unit is absent.
                String numv = "";
                if (null != num.getAttribute("value")) {
                    numv = num.getAttribute("value").getValue();
                }
                else {
                    nodes = num.query("fda:translation", xpc);
                    if (nodes.size() > 0) {
                        numv = ((Element)nodes.get(0))
                            .getAttribute("displayName").getValue();
                    }
                }
                // Strength is numerator then denominator, e.g. 160 mg over 5 mL prints '160 mg in
                // 1 teaspoon'.
                out.print(";"+activeIngredient
                          +";"+numv+" "+numu+denu
                          +";"+activeUNII);

                // Only the first nested activeMoiety and its first code are examined; the moiety
                // code is appended after a space inside the last field, and only when it differs
                // from the substance code.
                nodes = substance.query("fda:activeMoiety/fda:activeMoiety",xpc);
                if (nodes.size() > 0) {
                    Element moiety = (Element)nodes.get(0);
                    nodes = moiety.query("fda:code", xpc);
                    if (nodes.size() > 0) {
                        String moietyUNII = ((Element)nodes.get(0))
                                .getAttribute("code").getValue();
                        if (!moietyUNII.equals(activeUNII)) {
                            out.print(" "+moietyUNII);
                        }                  
                    }
                }
                
                out.println();
            }
        }
    }

    /**
     * Trims, deletes line feeds, then collapses each remaining whitespace run to one space: '
     * Aspirin\n  Tablets ' becomes 'Aspirin  Tablets' and then 'Aspirin Tablets'. A line feed with
     * no whitespace around it joins words, so 'A\nB' gives 'AB'.
     */
    static String strip (String s) {
        return s.trim().replaceAll("[\\n]+","")
            .replaceAll("[\\s]+"," ");
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: ParseDrugLabel FILES...");
            System.err.println("where FILES can either be in XML or zip'ed files downloaded from DailyMed");
            System.exit(1);
        }

        // One instance, and so one Builder, serves every file and zip entry.
        ParseDrugLabel pdl = new ParseDrugLabel ();
        for (String f : argv) {
            // Arguments are told apart only by a .zip ending; everything else is parsed as XML.
            if (f.endsWith(".zip")) {
                ZipInputStream zip = 
                    new ZipInputStream (new FileInputStream (f));
                byte[] buf = new byte[2049];
                for (ZipEntry ze; (ze=zip.getNextEntry()) != null; ) {
                    // Entries not ending in .xml are passed over, and the next getNextEntry call
                    // moves past their data.
                    if (ze.getName().endsWith(".xml")) {
                        // Each entry is copied to a temporary file before parsing, and the file is
                        // deleted after parse returns or its exception is logged.
                        File file = File.createTempFile("fda",".xml");
                        FileOutputStream out = new FileOutputStream (file);
                        // read returns -1 at the end of the current entry, which ends the copy
                        // loop.
                        for (int nb; (nb=zip.read(buf, 0, buf.length)) > 0; ) {
                            out.write(buf, 0, nb);
                        }
                        out.close();
                        
                        FileInputStream in = new FileInputStream (file);
                        try {
                            pdl.parse(System.out, in);
                        }
                        catch (Exception ex) {
                            // A failing entry is logged and the loop carries on with the next
                            // entry.
                            logger.log(Level.SEVERE, 
                                       "Fatal error in "+f, ex);
                        }
                        finally {
                            in.close();
                        }
                        file.delete();
                    }
                }
                zip.close();
            }
            else {
                logger.info("** parsing "+f);
                FileInputStream in = new FileInputStream (f);
                // There is no catch here: an exception from a plain file ends main and skips any
                // remaining arguments.
                try {
                    pdl.parse(System.out, in);
                }
                finally {
                    in.close();
                }
            }
        }
    }
}
