/*
 * Tests loading a multi-project layout read from settings.gretl, with a root job and a :sub job
 * whose task names are qualified by their project path. Projects are loaded both from files and
 * from classes compiled beforehand, and each project-level mistake is checked for its code, file
 * and line. ROOT and SUB are also used by BundleLoadTest.
 */
package ch.so.agi.gretl.runtime.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.groovy.project.CompiledProjectScript;
import ch.so.agi.gretl.runtime.groovy.project.GretlProject;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobRunner;

import groovy.lang.GroovyClassLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectLoadTest {
    /**
     * report reads the total of the subproject's load task through its qualified name.
     */
    static final String ROOT = "task('report', dependsOn: ':sub:load') { ctx.result(':sub:load').total }\n";
    /**
     * n defaults to '2', so load sums 2 + 3 = 5 unless n is given; file('data.csv') resolves
     * inside the subproject's directory.
     */
    static final String SUB = "parameter 'n', '2'\ntask('load', Sum) {\n  println file('data.csv')\n  values = [ctx.parameter('n') as int, 3]\n}\n";
    @TempDir Path root;
    final TestJobs jobs = new TestJobs();

    /**
     * Writes settings and both job files, then reads the project with the German locale and loads
     * it.
     */
    private JobDefinition load(String settings, String rootJob, String subJob) throws Exception {
        TestJobs.write(root, "settings.gretl", settings);
        TestJobs.write(root, "job.groovy", rootJob);
        TestJobs.write(root, "sub/job.groovy", subJob);
        return new GroovyJobLoader().loadProject(GretlProject.read(root, Locale.GERMAN), jobs.environment(root));
    }

    @Test
    void loadsAndRunsProject() throws Exception {
        JobDefinition definition = load("include ':', ':sub'\ndefaultTargets ':report'\n", ROOT, SUB);

        // The subproject parameter is passed by its qualified name :sub:n, so load sums 5 + 3 = 8.
        Map<String, Object> results = JobRunner.run(definition, List.of(), Map.of(":sub:n", "5"));

        assertEquals(Map.of(":sub:load", new TestJobs.Total(8, null), ":report", 8), results);
        // The printed file path lies under sub/, the subproject's directory.
        assertEquals(List.of(root.resolve("sub/data.csv").toString()), jobs.printed);
    }

    @Test
    void loadsCompiledProject() throws Exception {
        try(GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), CompilerSettings.create())){
            // No parameters are given later, so load uses its default n = 2 and totals 5.
            List<CompiledProjectScript> scripts = List.of(compile(loader, ":", ROOT, "job.groovy"), compile(loader, ":sub", SUB, "sub/job.groovy"));

            // No settings file is read on this path, so the default targets are passed in
            // directly.
            JobDefinition definition = new GroovyJobLoader().loadCompiledProject(scripts, List.of(":report"), jobs.environment(root), loader);

            assertEquals(Map.of(":sub:load", new TestJobs.Total(5, null), ":report", 5), JobRunner.run(definition, List.of(), Map.of()));
        }
    }

    /**
     * Compiles the text under the project's virtual Groovy name and describes it by project path,
     * entry class name, file and that virtual name; the returned class itself is not kept.
     */
    private static CompiledProjectScript compile(GroovyClassLoader loader, String path, String text, String file){
        ProjectPath project = ProjectPath.parseQualified(path);
        loader.parseClass(text, ProjectSourceNames.virtualGroovyName(project));
        return new CompiledProjectScript(project, ProjectSourceNames.entryClassName(project), file, ProjectSourceNames.virtualGroovyName(project));
    }

    @Test
    void reportsProjectMistakesWithFileAndLine() throws Exception {
        String settings = "include ':', ':sub'\n";
        assertMistake(settings + "defaultTargets ':nope'\n", ROOT, SUB, "UNKNOWN_DEFAULT_TARGET", "settings.gretl", 2);
        assertMistake(settings, "\ntask('report', dependsOn: ':sub:nope') { 1 }\n", SUB, "UNKNOWN_TASK_NAME", "job.groovy", 2);
        assertMistake(settings, ROOT, SUB + "task('load') { 1 }\n", "PROJECT_DUPLICATE_TASK", "sub/job.groovy", 6);
        // A task name containing a space is rejected on the line of its declaration.
        assertMistake(settings, ROOT, SUB + "task('bad name') { 1 }\n", "PROJECT_NAME_INVALID", "sub/job.groovy", 6);
        // freeze() in a project script is rejected on the line where it is called.
        assertMistake(settings, ROOT + "freeze()\n", SUB, "PROJECT_FREEZE_CONTROLLED", "job.groovy", 2);
    }

    /**
     * The exception message is passed as the assertion message so a mismatch shows what was
     * thrown.
     */
    private void assertMistake(String settings, String rootJob, String subJob, String code, String file, int line){
        GroovyDslException mistake = assertThrows(GroovyDslException.class, () -> load(settings, rootJob, subJob));
        assertEquals(List.of(code, root.resolve(file).toString(), line),
                List.of(mistake.code(), mistake.source().file(), mistake.source().line()), mistake.getMessage());
    }
}
