/*
 * Tests that apply-from fragments load into a single job definition: from a script file, inside a
 * subproject of a project, and from a compiled bundle rebuilt from its metadata. It also checks
 * that run-time and load errors point at the fragment file and line, not the job, and that apply
 * inside a task body fails only when the task runs. Each test writes its files into a fresh
 * temporary directory, loads them with GroovyJobLoader and runs the result with JobRunner.
 */
package ch.so.agi.gretl.runtime.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentSource;
import ch.so.agi.gretl.runtime.groovy.fragment.ScriptBundleSources;
import ch.so.agi.gretl.runtime.groovy.project.GretlProject;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobRunner;

import groovy.lang.GroovyClassLoader;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleLoadTest {
    /**
     * A new temporary directory for every test, so files written by one test never reach another.
     */
    @TempDir Path root;
    final TestJobs jobs = new TestJobs();

    /**
     * Writes a.groovy with a Sum task over [1], b.groovy that applies lib/c.groovy, lib/c.groovy
     * with a task returning 2, and a job.groovy made of the given apply lines followed by the main
     * task.
     */
    private Path job(String... fragments) throws Exception {
        TestJobs.write(root, "a.groovy", "task('fromA', Sum) { values = [1] }\n");
        TestJobs.write(root, "b.groovy", "apply from: 'lib/c.groovy'\n");
        TestJobs.write(root, "lib/c.groovy", "task('fromC') {\n  2\n}\n");
        // main adds fromA's total 1 and fromC's plain value 2, giving 3.
        return TestJobs.write(root, "job.groovy", String.join("", fragments)
                + "task('main', dependsOn: ['fromA', 'fromC']) { ctx.result('fromA').total + ctx.result('fromC') }\n");
    }

    @Test
    void loadsScriptWithNestedFragments() throws Exception {
        // fromC is reached through b.groovy, two levels below the job.
        JobDefinition definition = new GroovyJobLoader().load(job("apply from: 'a.groovy'\n", "apply from: 'b.groovy'\n"), jobs.environment(root));

        assertEquals(3, JobRunner.run(definition, List.of("main"), Map.of()).get("main"));
        assertEquals(new SourceLocation(root.resolve("lib/c.groovy").toString(), 1, 0), definition.task("fromC").orElseThrow().source());
    }

    @Test
    void loadsProjectWithFragments() throws Exception {
        // Includes the root and :sub; with :report as default target, a run with no targets runs
        // it.
        TestJobs.write(root, "settings.gretl", "include ':', ':sub'\ndefaultTargets ':report'\n");
        TestJobs.write(root, "job.groovy", ProjectLoadTest.ROOT);
        // The fragment path resolves next to sub/job.groovy, where tasks.groovy is written.
        TestJobs.write(root, "sub/job.groovy", "apply from: 'tasks.groovy'\n");
        TestJobs.write(root, "sub/tasks.groovy", "task('load', Sum) { values = [4] }\n");

        JobDefinition definition = new GroovyJobLoader().loadProject(GretlProject.read(root, Locale.GERMAN), jobs.environment(root));

        // The fragment's task takes the subproject's qualified name :sub:load, with total 4, and
        // :report returns that total.
        assertEquals(Map.of(":sub:load", new TestJobs.Total(4, null), ":report", 4), JobRunner.run(definition, List.of(), Map.of()));
    }

    @Test
    void loadsCompiledBundleFromMetadata() throws Exception {
        // The apply order is reversed from the first test; main must still return 3.
        ScriptBundleSources.Snapshot snapshot = ScriptBundleSources.single(job("apply from: 'b.groovy'\n", "apply from: 'a.groovy'\n"), Locale.GERMAN);
        // Each fragment source is compiled under the bundle's virtual name for it, and its source
        // id is mapped to the resulting class name.
        try(GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), CompilerSettings.create())){
            Map<String, String> classes = new HashMap<>();
            for(FragmentSource source : snapshot.bundle().sources().values())
                classes.put(source.sourceId(), loader.parseClass(source.text(), snapshot.bundle().virtualName(source.sourceId())).getName());
            // The loader receives a bundle that went through toMetadata and parse rather than the
            // one built directly.
            CompiledScriptBundle bundle = CompiledScriptBundle.parse(CompiledScriptBundle.from(snapshot.bundle(), classes).toMetadata(), false);

            // The same loader that defined the fragment classes is passed in.
            JobDefinition definition = new GroovyJobLoader().loadCompiledBundle(bundle, List.of(), jobs.environment(root), loader);

            assertEquals(3, JobRunner.run(definition, List.of("main"), Map.of()).get("main"));
        }
    }

    @Test
    void reportsFragmentMistakesAtFragmentLine() throws Exception {
        TestJobs.write(root, "boom.groovy", "task('boom') {\n  throw new IllegalStateException('x')\n}\ntask('bad') {\n  missing\n}\n");
        Path script = TestJobs.write(root, "job.groovy", "apply from: 'boom.groovy'\n");
        JobDefinition definition = new GroovyJobLoader().load(script, jobs.environment(root));

        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> JobRunner.run(definition, List.of("boom"), Map.of()));
        // The first stack frame from a .groovy file must carry the fragment's absolute path as its
        // file name and the throwing line.
        StackTraceElement frame = List.of(thrown.getStackTrace()).stream().filter(e -> e.getFileName().endsWith(".groovy")).findFirst().orElseThrow();
        assertEquals(root.resolve("boom.groovy") + ":2", frame.getFileName() + ":" + frame.getLineNumber());
        GroovyDslException unknown = assertThrows(GroovyDslException.class, () -> JobRunner.run(definition, List.of("bad"), Map.of()));
        assertEquals(new SourceLocation(root.resolve("boom.groovy").toString(), 5, 0), unknown.source());

        TestJobs.write(root, "boom.groovy", "\ntask('x', Nope) { }\n");
        GroovyDslException load = assertThrows(GroovyDslException.class, () -> new GroovyJobLoader().load(script, jobs.environment(root)));
        assertEquals(List.of("JOB_LOAD_FAILED", root.resolve("boom.groovy").toString(), 2), List.of(load.code(), load.source().file(), load.source().line()));
    }

    @Test
    void applyAtRunTimeFails() throws Exception {
        try(GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), CompilerSettings.create())){
            String name = loader.parseClass("task('a') {\n  apply from: 'a.groovy'\n}\n", "late.groovy").getName();
            JobDefinition definition = new GroovyJobLoader().loadCompiled(name, root.resolve("late.groovy"), jobs.environment(root), loader);

            GroovyDslException failure = assertThrows(GroovyDslException.class, () -> JobRunner.run(definition, List.of(), Map.of()));
            assertEquals(List.of("APPLY_OUTSIDE_DEFINITION", 2), List.of(failure.code(), failure.source().line()));
        }
    }
}
