/*
 * Exercises JobRunner on definitions built with JobDefinitionBuilder. The tests cover ordering
 * through dependsOn, after and finalizedBy links, skipping a task through its condition, finishing
 * a job early, and running cleanups after both success and failure. They also check that bad
 * parameters, targets, cycles, unknown links and duplicate tasks are rejected with specific codes.
 * Each task body appends its id to a shared list and returns that id, so the list shows the
 * execution order and the result map shows which tasks ran.
 */
package ch.so.agi.gretl.runtime.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JobRunnerTest {
    /**
     * JUnit creates a new instance for each test method by default, so every test starts with an
     * empty list and a fresh builder.
     */
    final List<String> ran = new ArrayList<>();
    final JobDefinitionBuilder builder = new JobDefinitionBuilder(Path.of("."), Locale.GERMAN);

    private void task(String id, TaskCondition condition, List<String> dependsOn, List<String> after, List<String> finalizedBy){
        builder.task(id, context -> { ran.add(id); return id; }, condition, links(dependsOn), links(after), links(finalizedBy),
                new SourceLocation("job.groovy", 1, 0));
    }

    private static List<TaskLink> links(List<String> ids){ return ids.stream().map(TaskLink::new).toList(); }

    @Test
    void ordersSkipsAndFinishes() throws Exception {
        // "late" is only ordered after "first" and nothing depends on it, so it runs only when the
        // run has no explicit targets.
        task("late", null, List.of(), List.of("first"), List.of());
        task("first", null, List.of(), List.of(), List.of("final"));
        task("skipped", context -> false, List.of(), List.of(), List.of());
        task("main", null, List.of("first", "skipped"), List.of(), List.of());
        task("final", null, List.of(), List.of(), List.of());
        builder.cleanup("tidy", context -> ran.add("tidy"));
        JobDefinition definition = builder.freeze();

        // Target "main" pulls in "first" and "skipped" through dependsOn. The condition of
        // "skipped" returns false, so it neither runs nor appears in the result. "final" runs
        // because "first" is finalized by it, and the cleanup "tidy" runs last but adds no result
        // entry.
        assertEquals(Map.of("first", "first", "main", "main", "final", "final"), JobRunner.run(definition, List.of("main"), Map.of()));
        assertEquals(List.of("first", "main", "final", "tidy"), ran);
        ran.clear();
        // With an empty target list every task is considered, and the after link places "late"
        // between "first" and "main".
        JobRunner.run(definition, List.of(), Map.of());
        assertEquals(List.of("first", "late", "main", "final", "tidy"), ran);

        JobDefinitionBuilder stopping = new JobDefinitionBuilder(Path.of("."), Locale.GERMAN);
        // finishJob stops the job, so "never", which would throw, does not run and only "stop" has
        // a result; a null source is accepted.
        stopping.task("stop", context -> { context.finishJob("genug"); return 1; }, null, List.of(), List.of(), List.of(), null);
        stopping.task("never", context -> { throw new IllegalStateException(); }, null, List.of(), List.of(), List.of(), null);
        assertEquals(Map.of("stop", 1), JobRunner.run(stopping.freeze(), List.of(), Map.of()));
    }

    @Test
    void cleanupsRunAfterFailure(){
        builder.task("broken", context -> { throw new IllegalStateException("kaputt"); }, null, List.of(), List.of(), List.of(), null);
        builder.cleanup("tidy", context -> ran.add("tidy"));
        // The task's exception still propagates from run, but the cleanup has already executed.
        assertThrows(IllegalStateException.class, () -> JobRunner.run(builder.freeze(), List.of(), Map.of()));
        assertEquals(List.of("tidy"), ran);
    }

    @Test
    void rejectsBadRunsAndDefinitions(){
        task("a", null, List.of("b"), List.of(), List.of());
        task("b", null, List.of("a"), List.of(), List.of());
        // Declares parameter "p" with null as the second argument; the assertions below show that
        // "p" must then be supplied.
        builder.parameter("p", null);
        JobDefinition definition = builder.freeze();
        // The cycle between "a" and "b" did not stop freeze. Parameter checks also come before
        // cycle and target checks, so the missing "p" is reported first.
        assertEquals("MISSING_PARAMETER", assertThrows(ParameterException.class, () -> JobRunner.run(definition, List.of(), Map.of())).code());
        assertEquals("UNKNOWN_PARAMETER", assertThrows(ParameterException.class, () -> JobRunner.run(definition, List.of(), Map.of("p", 1, "q", 2))).code());
        assertEquals("UNKNOWN_TARGET", assertThrows(DefinitionException.class, () -> JobRunner.run(definition, List.of("c"), Map.of("p", 1))).code());
        // With valid parameters, the cycle surfaces only once the target "a" is actually resolved.
        assertEquals("TASK_CYCLE", assertThrows(DefinitionException.class, () -> JobRunner.run(definition, List.of("a"), Map.of("p", 1))).code());

        // The builder is reused after freeze. A link to an undeclared task makes the next freeze
        // fail, while a repeated id fails immediately inside task.
        task("c", null, List.of("unknown"), List.of(), List.of());
        assertEquals("UNKNOWN_TASK_LINK", assertThrows(DefinitionException.class, builder::freeze).code());
        assertEquals("DUPLICATE_TASK", assertThrows(DefinitionException.class, () -> task("c", null, List.of(), List.of(), List.of())).code());
    }
}
