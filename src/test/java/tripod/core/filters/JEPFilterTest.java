/*
 * Checks JEPFilter's command-line entry, which prints an expression's value with every variable
 * set to one. It also checks a named filter that keeps its name across a Java serialization round
 * trip and accepts a compound when its xref names satisfy the boolean expression.
 */
package tripod.core.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;
import testutil.Console;
import tripod.core.DefaultCompound;
import tripod.core.DefaultXRef;

public class JEPFilterTest {
    @Test
    public void programEvaluatesWithEveryVariableOne () throws Exception {
        // With a and b both 1, a+b*2 gives 1+2 = 3, printed as 3.0.
        String out = Console.run(() -> JEPFilter.main(new String[]{"a+b*2"}));
        assertTrue(out, out.contains("==> 3.0"));
    }

    @Test
    public void acceptsEntitiesByTheirXRefsAndKeepsItsNameWhenStored () throws Exception {
        JEPFilter filter = new JEPFilter ("actives", "abc && !def");
        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        try (ObjectOutputStream oos = new ObjectOutputStream (buf)) {
            oos.writeObject(filter);
        }
        filter = (JEPFilter)new ObjectInputStream
            (new ByteArrayInputStream (buf.toByteArray())).readObject();
        assertEquals("actives", filter.getName());

        DefaultCompound in = new DefaultCompound ();
        in.addXRef("ABC");
        DefaultCompound both = new DefaultCompound ();
        // Lower-case variables match upper-case xref names. ABC alone gives true && !false, so the
        // compound is accepted; ABC with DEF gives true && !true, so it is rejected.
        both.addXRef("ABC", "DEF");
        assertTrue(filter.accept(new DefaultXRef (), in));
        assertFalse(filter.accept(new DefaultXRef (), both));
        // An expression ending on an operator fails the syntax check.
        assertFalse(JEPFilter.checkExpr("abc &&"));
    }
}
