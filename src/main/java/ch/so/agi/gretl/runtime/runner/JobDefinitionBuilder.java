/*
 * Collects the tasks, parameters, cleanups, default targets and source file map of one job, keyed
 * by id in insertion order, and freezes them into a JobDefinition. A duplicate id fails at the
 * moment it is added. Task links and default targets are checked only in freeze, so tasks may be
 * added in any order. The frozen lists keep the order in which the elements were added.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/** Sammelt die Elemente einer Jobdefinition und friert sie ein. */
public final class JobDefinitionBuilder {
    private final Path jobRoot;
    private final Locale locale;
    /**
     * Insertion order becomes the task order of the definition, which JobRunner uses as the target
     * list when there are neither targets nor defaults.
     */
    private final Map<String, JobDefinition.Task> tasks = new LinkedHashMap<>();
    private final Map<String, JobDefinition.Parameter> parameters = new LinkedHashMap<>();
    private final Map<String, JobDefinition.Cleanup> cleanups = new LinkedHashMap<>();
    /**
     * Both start empty so freeze works when defaults or sourceFiles is never called.
     */
    private List<String> defaults = List.of();
    private Map<String, Path> sourceFiles = Map.of();

    public JobDefinitionBuilder(Path jobRoot, Locale locale){
        this.jobRoot = jobRoot;
        this.locale = locale;
    }

    /** Links may name tasks that are added later; they are checked at freeze(). */
    public <R> TaskRef<R> task(String id, TaskBody<R> body, TaskCondition condition, List<TaskLink> dependsOn,
                               List<TaskLink> after, List<TaskLink> finalizedBy, SourceLocation source){
        if(tasks.containsKey(id))
            throw new DefinitionException("DUPLICATE_TASK", Messages.format(locale, "definition.duplicateTask", id, source));
        // The link lists are copied, so later changes to the caller's lists do not reach the
        // definition.
        tasks.put(id, new JobDefinition.Task(id, body, condition, List.copyOf(dependsOn), List.copyOf(after),
                List.copyOf(finalizedBy), source));
        return new TaskRef<>(id);
    }

    public void parameter(String id, Object defaultValue){
        // For a duplicate id, putIfAbsent keeps the first parameter and returns it, which makes
        // the call fail; a null default is stored as it is.
        if(parameters.putIfAbsent(id, new JobDefinition.Parameter(id, defaultValue)) != null)
            throw new DefinitionException("DUPLICATE_PARAMETER", Messages.format(locale, "definition.duplicateParameter", id));
    }

    public void cleanup(String id, CleanupBody body){
        if(cleanups.putIfAbsent(id, new JobDefinition.Cleanup(id, body)) != null)
            throw new DefinitionException("DUPLICATE_CLEANUP", Messages.format(locale, "definition.duplicateCleanup", id));
    }

    /** Virtual source names mapped to the files the user wrote. */
    public void sourceFiles(Map<String, Path> files){ sourceFiles = Map.copyOf(files); }

    /**
     * Each call replaces the earlier list; List.of rejects a null id.
     */
    public void defaults(String... ids){ defaults = List.of(ids); }

    public JobDefinition freeze(){
        // Within each task, in insertion order, the first link that names no added task is
        // reported, looking at dependsOn, then after, then finalizedBy.
        for(JobDefinition.Task task : tasks.values()){
            Stream.of(task.dependsOn(), task.after(), task.finalizedBy()).flatMap(List::stream)
                    .filter(link -> !tasks.containsKey(link.taskId())).findFirst().ifPresent(link -> {
                        throw new DefinitionException("UNKNOWN_TASK_LINK",
                                Messages.format(locale, "definition.unknownLink", task.id(), link.taskId(), task.source()));
                    });
        }
        // An empty default list passes; each given default must name an added task.
        for(String target : defaults){
            if(!tasks.containsKey(target))
                throw new DefinitionException("UNKNOWN_DEFAULT_TARGET", Messages.format(locale, "definition.unknownDefault", target));
        }
        return new JobDefinition(jobRoot, locale, List.copyOf(tasks.values()), List.copyOf(parameters.values()),
                List.copyOf(cleanups.values()), defaults, sourceFiles);
    }
}
