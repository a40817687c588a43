/*
 * Decides whether an entity passes by evaluating a JEP expression whose variables stand for
 * cross-reference names. Each variable is set to 1 when the entity carries that xref (matched
 * upper-cased) and to 0 otherwise, and the entity passes only when the result's int value is 1.
 * getJEP builds the parser, parse tree and symbol table lazily, and setExpr clears them. Only the
 * expression is serialized, so that state is rebuilt on first use after deserialization.
 */
package tripod.core.filters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.SymbolTable;

import tripod.core.Entity;
import tripod.core.XRef;

/**
 * Filter entities using JEP
 */
public class JEPFilter extends AbstractFilter {
    private static final long serialVersionUID = 3599834179148792980L;

    private static final Logger logger = 
        Logger.getLogger(JEPFilter.class.getName());
    
    private String expr;

    /**
     * These three caches stay null until getJEP runs; after a parse failure _jep is set while
     * parseTree and symtab remain null.
     */
    transient volatile JEP _jep;
    transient volatile Node parseTree;
    transient volatile SymbolTable symtab;
    
    protected JEPFilter () {
    }

    public JEPFilter (String name, String expr) { 
        super (name);
        setExpr (expr);
    }
    
    /**
     * Clearing the caches makes the next getJEP call reparse the new expression.
     */
    public synchronized void setExpr (String expr) {
        this.expr = expr;
        _jep = null;
        parseTree = null;
        symtab = null;
    }

    public String getExpr () { return expr; }

    /**
     * _jep is assigned before parsing, so after a ParseException it stays non-null and later calls
     * return it without reparsing; a bad expression is logged once and accept keeps rejecting
     * until setExpr is called.
     */
    synchronized JEP getJEP () {
        if (_jep == null) {
            try {
                _jep = new JEP ();
                _jep.initSymTab();
                // With undeclared variables allowed, any identifier in the expression becomes a
                // symbol-table entry instead of a parse error.
                _jep.setAllowUndeclared(true);
                parseTree = _jep.parse(expr);
                symtab = _jep.getSymbolTable();
            }
            catch (ParseException ex) {
                logger.log(Level.SEVERE, 
                           "Bogus expression "+expr, ex);
            }
        }
        return _jep;
    }

    /**
     * Uses a throwaway parser, so a syntax check never touches any filter's cached state.
     */
    public static boolean checkExpr (String expr) {
        try {
            JEP jep = new JEP ();
            jep.setAllowUndeclared(true);
            jep.parse(expr);
            return true;
        }
        catch (ParseException ex) {
        }
        return false;
    }

    /**
     * Returns an empty array when getJEP yields null.
     */
    public String[] getVariables () {
        List<String> vars = new ArrayList<String>();
        JEP jep = getJEP ();
        if (jep != null) {
            SymbolTable symtab = jep.getSymbolTable();
            Enumeration en = symtab.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                vars.add(key);
            }
        }
        return vars.toArray(new String[0]);
    }

    @Override
    public synchronized boolean accept (XRef filter, Entity e) {
        // The xrefs are copied into a set so each symbol lookup is constant time.
        Set<String> xrefs = new HashSet<String>();
        for (String s : e.getXRefs()) {
            xrefs.add(s);
        }
        
        try {
            JEP jep = getJEP ();
            if (symtab == null) {
                return false;
            }
            // Each symbol is set to 1 if the entity has an xref equal to its upper-cased name,
            // else 0; e.g. for "a && b" with xrefs {A}, a=1 and b=0, so the result is 0 and the
            // entity is rejected.
            Enumeration en = symtab.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
		symtab.setVarValue(key, xrefs.contains
                                   (key.toUpperCase()) ? 1 : 0);
            }
	    
            // Only an int value of exactly 1 accepts; e.g. "a + b" with both xrefs present
            // evaluates to 2 and rejects.
            Number nb = (Number)jep.evaluate(parseTree);
            return 1 == nb.intValue();
        }
        catch (ParseException ex) {
            logger.log(Level.SEVERE, "Parsing exception", ex);
        }
        
        return false;
    }

    @Override
    public String toString () {
        return getClass()+"{name="+getName()
            +",expr="+getExpr()+"}";
    }

    /**
     * Only expr is written, so the transient parser state is rebuilt on demand after reading.
     */
    private void writeObject (ObjectOutputStream out)
        throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("expr", expr);
        out.writeFields();
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField members = in.readFields();
        expr = (String)members.get ("expr", null);
    }

    /**
     * Parses the first argument, sets every symbol to 1, then prints each symbol and the evaluated
     * result to stderr.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: JEPFilter expr...");
            System.exit(1);
        }
        
        String expr = argv[0];
        JEP jep = new JEP ();
        jep.initSymTab();
        jep.setAllowUndeclared(true);
        
        Node parseTree = jep.parse(expr);
        SymbolTable symtab = jep.getSymbolTable();
        logger.info("parsing expr "+expr+" successfully; "+
                    symtab.size()+" symbols...");
        Enumeration en = symtab.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            symtab.setVarValue(key, 1);
            System.err.println(" "+key+":"
                               +symtab.getValue(key));
        }
        
        System.err.println("==> "+jep.evaluate(parseTree));
    }
}
