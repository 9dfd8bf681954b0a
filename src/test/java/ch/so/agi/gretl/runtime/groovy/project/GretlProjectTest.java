/*
 * Tests reading settings.gretl: include entries mapped to job.groovy paths under the root, default
 * targets with their positions, and the errors for unknown statements and malformed project paths.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GretlProjectTest {
    @TempDir Path root;

    private GretlProject read(String settings) throws Exception {
        Files.writeString(root.resolve("settings.gretl"), settings);
        return GretlProject.read(root, Locale.GERMAN);
    }

    @Test
    void readsIncludesAndDefaultTargetsWithTheirPositions() throws Exception {
        // Comments, empty lines, double quotes and leading spaces are accepted; :sub:inner maps to
        // sub/inner/job.groovy.
        GretlProject project = read("// Projekt\n\ninclude ':', \":sub:inner\"\n  defaultTargets ':load',  ':sub:inner:run'\n");
        Path base = root.toAbsolutePath().normalize();
        assertEquals(List.of(
                new GretlProject.Entry(ProjectPath.parseQualified(":"), base.resolve("job.groovy")),
                new GretlProject.Entry(ProjectPath.parseQualified(":sub:inner"), base.resolve("sub/inner/job.groovy"))),
                project.entries());
        assertEquals(List.of(":load", ":sub:inner:run"), project.defaultTargets());
        String settings = base.resolve("settings.gretl").toString();
        // Column 28, counted from 1, is the opening quote of ':sub:inner:run' after two leading
        // spaces, defaultTargets, ':load', and a comma with two spaces.
        assertEquals(new SourceLocation(settings, 4, 28), project.defaultTargetSources().get(":sub:inner:run"));
    }

    @Test
    void rejectsUnknownStatementsAndBadPathsAtTheirLine(){
        ProjectException unknown = assertThrows(ProjectException.class, () -> read("include ':'\nrootProject.name = 'x'\n"));
        assertEquals("PROJECT_SETTINGS_INVALID", unknown.code());
        assertEquals(2, unknown.source().line());
        // 'b' lacks the leading colon; column 15 is its opening quote.
        ProjectException path = assertThrows(ProjectException.class, () -> read("\ninclude ':a', 'b'\n"));
        assertEquals("PROJECT_NAME_INVALID", path.code());
        assertEquals(2, path.source().line());
        assertEquals(15, path.source().column());
    }
}
