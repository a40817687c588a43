/*
 * Loads a PDF from bytes and extracts its text one page at a time, scanning each page for DOIs, so
 * both collections are filled before any getter runs. The LinkedHashSet keeps each DOI once, in
 * the order first seen.
 */
package gov.nih.ncgc.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The text of each page of a PDF and the DOIs it cites, read once when it is given.
 */
public class PDFUtil {
    /**
     * The last character may not be whitespace, a quote, an angle bracket or any of . , ; ) ], so
     * trailing punctuation is left out: "10.1000/abc." yields 10.1000/abc.
     */
    static final Pattern DOI = Pattern.compile
        ("\\b10\\.\\d{4,9}/[^\\s\"<>]*[^\\s\"<>.,;)\\]]");

    private Vector<String> pages = new Vector<String>();
    private Set<String> dois = new LinkedHashSet<String>();

    public PDFUtil (byte[] content) throws IOException {
        try (PDDocument pdf = PDDocument.load(content)) {
            PDFTextStripper stripper = new PDFTextStripper ();
            // Setting the start and end page to p makes getText return page p alone, which is
            // stored at index p-1.
            for (int p = 1; p <= pdf.getNumberOfPages(); ++p) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                String text = stripper.getText(pdf);
                pages.add(text);
                Matcher m = DOI.matcher(text);
                while (m.find()) {
                    dois.add(m.group());
                }
            }
        }
    }

    public boolean hasDOI () { return !dois.isEmpty(); }
    public Enumeration getDOIs () { return new Vector<String>(dois).elements(); }
    public Enumeration<String> getPages () { return pages.elements(); }
}
