/*
 * Keeps an indexed list of resources, stores each resource once and hands back its position, then
 * connects two positions after checking both are below the list size. The main method registers an
 * assay and a target resource and links them.
 */
package bard.test;

import java.util.ArrayList;
import java.util.List;

public class Foo {
    static class AssayResource implements Resource {
        
    }

    static class TargetResource implements Resource {
    }

    static class AssayTargetLink implements Link {
    }

    List<Resource> resources = new ArrayList<>();

    Foo () {
    }

    /**
     * Equal resources share one index: registering A then B returns 0 and 1, and registering A
     * again returns 0.
     */
    int register (Resource resource) {
        int pos = resources.indexOf(resource);
        if (pos < 0) {
            pos = resources.size();
            resources.add(resource);
        }
        return pos;
    }

    void connect (int source, int target, boolean undirected) {
        if (source < resources.size() && target < resources.size()) {
            Resource src = resources.get(source);
            Resource dst = resources.get(target);
            
        }
        else {
            throw new IllegalArgumentException
                ("Either source (" + source + ") or "
                 + "target (" + target + ") doesn't exist!");
        }
    }

    public static void main (String[] argv) throws Exception {
        Foo foo = new Foo ();
        int a = foo.register(new AssayResource ());
        int b = foo.register(new TargetResource ());
        foo.connect(a, b, true);
    }

    interface Resource {
    }
    
    interface Link {
    }
}
