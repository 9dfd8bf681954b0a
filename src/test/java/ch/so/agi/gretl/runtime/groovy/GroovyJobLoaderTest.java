/*
 * Tests loading a single Groovy job script with GroovyJobLoader, both from a file and from a class
 * compiled beforehand, and running it with JobRunner. It also checks the error codes and lines for
 * a missing file, a syntax error and a dependency on an undeclared task.
 */
package ch.so.agi.gretl.runtime.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobRunner;

import groovy.lang.GroovyClassLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyJobLoaderTest {
    @TempDir Path root;
    final TestJobs jobs = new TestJobs();

    @Test
    void loadsAndRunsScript() throws Exception {
        // name has no default and comes in as Welt, so a sums 1, 2 and 4 to 7; skipped's condition
        // is false, so its throw never runs; report returns 14 after finishJob, late then does not
        // run, and the cleanup still prints.
        Path script = TestJobs.write(root, "job.groovy", """
                parameter 'greeting', 'Hallo'
                parameter 'name'
                def a = task('a', Sum) { values = [1, 2, ctx.parameter('name').length()] }
                task('skipped', when: { false }) { throw new IllegalStateException() }
                task('report', dependsOn: [a, 'skipped']) {
                    println "${ctx.parameter('greeting')} ${ctx.parameter('name')}: ${ctx.result('a').total}"
                    println file('x.csv')
                    ctx.finishJob('genug')
                    ctx.result('a').total * 2
                }
                task('late', dependsOn: 'report') { 'nie' }
                cleanup('tidy') { println 'fertig' }
                """);
        JobDefinition definition = new GroovyJobLoader().load(script, jobs.environment(root));

        // Parameters are passed by name; the empty target list runs the whole job.
        Map<String, Object> results = JobRunner.run(definition, List.of(), Map.of("name", "Welt"));

        // Only tasks that ran appear with their results: skipped, late and the cleanup are absent.
        assertEquals(Map.of("a", new TestJobs.Total(7, null), "report", 14), results);
        // Printed lines are collected by the test environment; file('x.csv') resolves against the
        // root directory it was given.
        assertEquals(List.of("Hallo Welt: 7", root.resolve("x.csv").toString(), "fertig"), jobs.printed);
        assertEquals(3, definition.task("a").orElseThrow().source().line());
    }

    @Test
    void loadsCompiledScriptClass() throws Exception {
        try(GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), CompilerSettings.create())){
            String name = loader.parseClass("task('a', Sum) { values = [4, 5] }", "compiled.groovy").getName();

            JobDefinition definition = new GroovyJobLoader().loadCompiled(name, root.resolve("compiled.groovy"), jobs.environment(root), loader);

            // 4 + 5 = 9, and the missing output stays null.
            assertEquals(Map.of("a", new TestJobs.Total(9, null)), JobRunner.run(definition, List.of(), Map.of()));
        }
    }

    @Test
    void reportsLoadMistakesWithCodeAndLine() throws Exception {
        GroovyJobLoader loader = new GroovyJobLoader();
        GroovyDslException missing = assertThrows(GroovyDslException.class,
                () -> loader.load(root.resolve("none.groovy"), jobs.environment(root)));
        assertEquals("JOB_NOT_FOUND", missing.code());

        Path broken = TestJobs.write(root, "broken.groovy", "task('a') {\n  println 'x'\n  }}\n");
        GroovyDslException syntax = assertThrows(GroovyDslException.class, () -> loader.load(broken, jobs.environment(root)));
        assertEquals("JOB_LOAD_FAILED", syntax.code());
        assertEquals(3, syntax.source().line());

        Path unknown = TestJobs.write(root, "unknown.groovy", "task('a') { 1 }\n\ntask('b', dependsOn: 'c') { 2 }\n");
        GroovyDslException link = assertThrows(GroovyDslException.class, () -> loader.load(unknown, jobs.environment(root)));
        assertEquals(List.of("UNKNOWN_TASK_NAME", "b", 3, List.of("a")),
                List.of(link.code(), link.taskId(), link.source().line(), link.available()));
    }
}
