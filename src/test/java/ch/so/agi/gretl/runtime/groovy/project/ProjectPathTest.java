/*
 * Tests ProjectPath parsing, local name qualification, reference resolution, directory mapping and
 * the rejection of malformed input.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ProjectPathTest {

    @Test
    void qualifiesAndResolvesNamesInRootAndSubproject(){
        ProjectPath root = ProjectPath.parseQualified(":");
        ProjectPath sub = ProjectPath.parseQualified(":a:b-c");
        assertEquals(":", root.canonical());
        assertEquals(":load", root.qualifyLocal("load"));
        assertEquals(":a:b-c:load", sub.qualifyLocal("load"));
        // A bare name resolves inside this project; a name starting with a colon is kept as
        // already qualified.
        assertEquals(":a:b-c:load", sub.resolveReference("load"));
        assertEquals(":x:load", sub.resolveReference(":x:load"));
        // The root project maps to the empty relative directory.
        assertEquals(Path.of(""), root.relativeDirectory());
        assertEquals(Path.of("a/b-c"), sub.relativeDirectory());
        assertEquals(":a:b-c", sub.toString());
    }

    @Test
    void rejectsMalformedPathsAndNames(){
        // Rejected: empty, missing leading colon, empty or trailing segments, a leading digit and
        // a space.
        for(String path : new String[]{"", "a", "a:b", "::", ":a:", ":a::b", ":1a", ":a b"})
            assertThrows(IllegalArgumentException.class, () -> ProjectPath.parseQualified(path), path);
        ProjectPath sub = ProjectPath.parseQualified(":a");
        for(String name : new String[]{"b:c", "", "1x", "a.b"})
            assertThrows(IllegalArgumentException.class, () -> sub.qualifyLocal(name), name);
        // The bare root, an empty segment and a colon without a leading colon are invalid
        // references.
        for(String ref : new String[]{":", ":x::y", "x:y"})
            assertThrows(IllegalArgumentException.class, () -> sub.resolveReference(ref), ref);
    }
}
