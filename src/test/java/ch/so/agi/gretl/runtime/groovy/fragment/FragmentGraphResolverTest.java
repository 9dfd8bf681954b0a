/*
 * Tests how ScriptBundleSources resolves the apply graph of a job: the order of the collected
 * sources, the metadata round trip of a compiled bundle together with its checks, and each graph
 * error with its code, file and line.
 */
package ch.so.agi.gretl.runtime.groovy.fragment;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FragmentGraphResolverTest {
    @TempDir Path dir;

    private Path write(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void resolvesBundleThatRoundTripsThroughMetadata() throws IOException {
        // A script that does not parse yields null rather than a bundle.
        assertNull(ScriptBundleSources.single(write("broken.groovy", "task('t' {"), Locale.ROOT));
        Path job = write("job.groovy", "apply from: 'lib/a.groovy'\napply from: 'b.groovy'");
        write("lib/a.groovy", "apply from: '../c.groovy'");
        write("b.groovy", "");
        write("c.groovy", "");
        FragmentGraphResolver.Bundle bundle = ScriptBundleSources.single(job, Locale.ROOT).bundle();
        // Sources are listed depth-first in directive order: the job, lib/a, c reached from lib/a
        // as ../c.groovy, then b; ids are relative to the job's directory.
        assertEquals(List.of("job.groovy", "lib/a.groovy", "c.groovy", "b.groovy"), List.copyOf(bundle.sources().keySet()));
        Map<String, String> classes = new HashMap<>();
        // Class names are taken from the virtual names with .groovy removed.
        bundle.sources().keySet().forEach(id -> classes.put(id, bundle.virtualName(id).replace(".groovy", "")));
        CompiledScriptBundle compiled = CompiledScriptBundle.from(bundle, classes);
        assertEquals(compiled, CompiledScriptBundle.parse(compiled.toMetadata(), false));

        Map<String, Object> shortHash = compiled.toMetadata();
        // A sha256 value this short is rejected.
        shortHash.put("sha256", "ab");
        assertThrows(IllegalArgumentException.class, () -> CompiledScriptBundle.parse(shortHash, false));
        Map<String, Object> moved = compiled.toMetadata();
        @SuppressWarnings("unchecked")
        Map<String, Object> edge = (Map<String, Object>) ((List<?>) moved.get("edges")).getFirst();
        // Pointing the first edge at a different source is rejected.
        edge.put("targetId", "b.groovy");
        assertThrows(IllegalArgumentException.class, () -> CompiledScriptBundle.parse(moved, false));
    }

    @Test
    void rejectsBadGraphsAtTheDirective() throws IOException {
        write("a.groovy", "");
        write("c1.groovy", "apply from: 'c2.groovy'");
        write("c2.groovy", "apply from: 'c1.groovy'");
        write("e.groovy", "apply from: 'job.groovy'");
        // Each case: script text, expected code, file and line; a duplicate is reported at its
        // second directive, a cycle in c2.groovy where it closes, an applied entry in e.groovy.
        String[][] cases = {
                {"apply from: 'x.groovy'", "APPLY_NOT_FOUND", "job.groovy", "1"},
                {"\napply from: '../x.groovy'", "APPLY_PATH_INVALID", "job.groovy", "2"},
                {"apply from: 'a.groovy'\napply from: 'a.groovy'", "APPLY_DUPLICATE", "job.groovy", "2"},
                {"apply from: 'c1.groovy'", "APPLY_CYCLE", "c2.groovy", "1"},
                {"apply from: 'e.groovy'", "APPLY_ENTRY_AS_FRAGMENT", "e.groovy", "1"}};
        for (String[] c : cases) {
            Path job = write("job.groovy", c[0]);
            // The script text doubles as the assertion message.
            GroovyDslException e = assertThrows(GroovyDslException.class, () -> ScriptBundleSources.single(job, Locale.ROOT), c[0]);
            assertEquals(List.of(c[1], dir.resolve(c[2]).toString(), Integer.parseInt(c[3])),
                    List.of(e.code(), e.source().file(), e.source().line()), c[0]);
        }
    }
}
