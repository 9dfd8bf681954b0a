/*
 * Tests the errors raised while tasks are configured and run. Each case runs a small script and
 * compares the code, task id, field name and line of the GroovyDslException.
 */
package ch.so.agi.gretl.runtime.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobRunner;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskBodyTest {
    @TempDir Path root;

    /** Runs the script and checks the failure's code, task, field and line. */
    private void fails(String script, Object... expected) throws Exception {
        Path file = TestJobs.write(root, "job.groovy", script);
        JobDefinition definition = new GroovyJobLoader().load(file, new TestJobs().environment(root));
        GroovyDslException failure = assertThrows(GroovyDslException.class, () -> JobRunner.run(definition, List.of(), Map.of()));
        // Arrays.asList accepts the null expected where no field applies, which List.of would
        // reject.
        assertEquals(Arrays.asList(expected),
                Arrays.asList(failure.code(), failure.taskId(), failure.fieldName(), failure.source().line()));
    }

    @Test
    void configurationMistakes() throws Exception {
        // valuez is not a field of Sum.
        fails("task('a', Sum) {\n  valuez = [1]\n}\n", "UNKNOWN_CONFIGURATION_FIELD", "a", "valuez", 2);
        fails("\ntask('a', Sum) {\n}\n", "MISSING_REQUIRED_FIELD", "a", "values", 2);
        fails("task('a', Sum) {\n  values = 'x'\n}\n", "INVALID_CONFIGURATION_VALUE", "a", "values", 2);
        // values 1 is a method-style call, not an assignment.
        fails("task('a', Sum) {\n  values 1\n}\n", "FIELD_ASSIGNMENT_REQUIRED", "a", "values", 2);
        // dependsOn is reserved and may not be set inside the configuration body.
        fails("task('a', Sum) {\n  dependsOn = 'b'\n}\n", "RESERVED_CONFIGURATION_FIELD", "a", "dependsOn", 2);
    }

    @Test
    void closureMistakes() throws Exception {
        // The condition returns a string rather than a boolean.
        fails("task('a', when: { 'ja' }) { 1 }\n", "CONDITION_NOT_BOOLEAN", "a", null, 1);
        fails("task('a') { x, y -> 1 }\n", "CLOSURE_ARITY", "a", null, 0);
        fails("task('a') {\n  println missing\n}\n", "UNKNOWN_PROPERTY", "a", "missing", 2);
        fails("task('a') {\n  helper()\n}\n", "UNKNOWN_HELPER", "a", "helper", 2);
    }

    @Test
    void resultViewMistakes() throws Exception {
        // Task a's result has total 1 and missing null.
        String sum = "task('a', Sum) { values = [1] }\n";
        fails(sum + "task('b', dependsOn: 'a') {\n  ctx.result('a').totl\n}\n", "UNKNOWN_OUTPUT_FIELD", "b", "totl", 3);
        // missing is a declared output whose value is null in every Total that SUM returns.
        fails(sum + "task('b', dependsOn: 'a') {\n  ctx.result('a').missing\n}\n", "NULL_OUTPUT_FIELD", "b", "missing", 3);
        // The result view refuses assignment.
        fails(sum + "task('b', dependsOn: 'a') {\n  ctx.result('a').total = 2\n}\n", "READ_ONLY_RESULT", "b", null, 3);
    }
}
