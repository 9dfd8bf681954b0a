package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Eingefrorene Jobdefinition mit Tasks, Parametern, Cleanups und Standardzielen. */
public record JobDefinition(Path jobRoot, Locale locale, List<Task> tasks, List<Parameter> parameters,
                            List<Cleanup> cleanups, List<String> defaults, Map<String, Path> sourceFiles) {

    /** The condition is null for a task that always runs. */
    public record Task(String id, TaskBody<?> body, TaskCondition condition, List<TaskLink> dependsOn,
                       List<TaskLink> after, List<TaskLink> finalizedBy, SourceLocation source) { }

    /** A null default makes the parameter required. */
    public record Parameter(String id, Object defaultValue) { }

    public record Cleanup(String id, CleanupBody body) { }

    public Optional<Task> task(String id){ return tasks.stream().filter(task -> task.id().equals(id)).findFirst(); }
}
