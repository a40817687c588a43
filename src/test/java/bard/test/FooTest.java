/*
 * Registers two resources with a Foo and checks the index each gets back, that registering the
 * same object again returns its first index, and that connect rejects an index no resource was
 * given.
 */
package bard.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FooTest {
    @Test
    public void registersResourcesOnceAndConnectsOnlyKnownOnes () throws Exception {
        Foo.main(new String[0]);
        Foo foo = new Foo ();
        Foo.Resource r = new Foo.AssayResource ();
        assertEquals(0, foo.register(r));
        assertEquals(1, foo.register(new Foo.TargetResource ()));
        assertEquals(0, foo.register(r));
        foo.connect(0, 1, false);
        try {
            foo.connect(0, 2, false);
            throw new AssertionError ("connected an unknown resource");
        }
        catch (IllegalArgumentException ex) {
        }
    }
}
