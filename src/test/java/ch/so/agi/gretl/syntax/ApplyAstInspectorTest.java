/*
 * Tests ApplyDirectiveReader, which parses Groovy text for apply calls. It returns a directive for
 * each top-level call of the form apply(from: 'literal') and a problem with code, file, line and
 * column for any other apply call. It also reports whether an apply call was seen at all.
 */
package ch.so.agi.gretl.syntax;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.runtime.groovy.fragment.ApplyDirectiveReader;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ApplyAstInspectorTest {
    private final ApplyDirectiveReader reader = new ApplyDirectiveReader();

    @Test
    void readsDirectiveWithUtf16OffsetsAndCodePointColumn(){
        // The second line contains a character written as a UTF-16 surrogate pair, so the column
        // counted in code points differs from the column counted in chars.
        String text = "def s = 'x'\ns = '\uD83D\uDE00'; apply(from: 'lib/a.groovy') // c\n";
        ApplyDirectiveReader.Result result = reader.read("job.groovy", text);
        int literal = text.indexOf("'lib");
        assertEquals(List.of(new ApplyDirectiveReader.Directive("job.groovy", "lib/a.groovy", text.indexOf("apply"),
                text.indexOf(" //"), literal, literal + 14, 2, 10)), result.requireValid());
        assertTrue(result.applySeen());
    }

    @Test
    void reportsEveryOtherApplyCallAtItsPosition(){
        Map<String, String> cases = Map.of(
                "def p = 'a.groovy'\napply from: p", "APPLY_INVALID_ARGUMENT",
                "\napply from: \"${1}.groovy\"", "APPLY_INVALID_ARGUMENT",
                "\napply from: 'a.groovy', to: 'b'", "APPLY_INVALID_ARGUMENT",
                "task('t') {\napply from: 'a.groovy'\n}", "APPLY_NOT_TOP_LEVEL",
                "if (true) {\napply from: 'a.groovy'\n}", "APPLY_NOT_TOP_LEVEL",
                "def f() {\napply from: 'a.groovy'\n}", "APPLY_NOT_TOP_LEVEL",
                "class A { def f() {\napply from: 'a.groovy'\n} }", "APPLY_NOT_TOP_LEVEL",
                "println(\napply(from: 'a.groovy'))", "APPLY_NOT_TOP_LEVEL");
        cases.forEach((text, code) -> {
            ApplyDirectiveReader.Result result = reader.read("job.groovy", text);
            assertEquals(List.of(new ApplyDirectiveReader.Problem(code, "job.groovy", 2, 1)), result.problems(), text);
            // An invalid call still counts as seen, but it yields no directive.
            assertTrue(result.applySeen() && result.directives().isEmpty(), text);
        });
    }

    @Test
    void leavesApplyUnseenWithoutApplyCallOrOnSyntaxError(){
        // "apply" appearing inside a string or as a map key is not a call, so nothing is seen or
        // reported.
        ApplyDirectiveReader.Result plain = reader.read("job.groovy", "println 'apply'\ndef x = [apply: 1]");
        assertEquals(List.of(false, List.of(), List.of()), List.of(plain.applySeen(), plain.problems(), plain.directives()));
        ApplyDirectiveReader.Result broken = reader.read("job.groovy", "apply from: 'a.groovy'\ntask('t' {");
        assertFalse(broken.applySeen());
        assertEquals(List.of(new ApplyDirectiveReader.Problem("APPLY_SYNTAX", "job.groovy", 2, 5)), broken.problems());
    }
}
