package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.runner.TaskLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Gemeinsames Task-Verzeichnis aller Scripts eines Projekts, nach qualifizierten Ids. */
public final class ProjectTaskIndex {
    private final Locale locale;
    private final Map<String, TaskRef<?>> refs = new LinkedHashMap<>();
    private final Map<String, OperationType<?,?>> operations = new HashMap<>();
    private final Map<String, SourceLocation> sources = new HashMap<>();
    private final Map<String, List<TaskLink>> links = new LinkedHashMap<>();
    private boolean validated;

    public ProjectTaskIndex(Locale locale){ this.locale = locale; }

    /** Keyed by the qualified ref id; the local name is not needed here. A null operation marks an action task. */
    public void register(String localName, TaskRef<?> ref, OperationType<?,?> operation, SourceLocation source){
        refs.put(ref.id(), ref);
        operations.put(ref.id(), operation);
        sources.put(ref.id(), source);
    }

    /**
     * Before validateReferences an unknown id yields a forward reference, since a later script may
     * register it; the links that use it are checked by validateReferences.
     */
    public TaskRef<?> require(String qualifiedId, String taskId){
        TaskRef<?> ref = refs.get(qualifiedId);
        if(ref != null) return ref;
        if(!validated) return new TaskRef<>(qualifiedId);
        throw new GroovyDslException("UNKNOWN_TASK_NAME", Messages.format(locale, "error.groovy.unknownTask", qualifiedId),
                taskId, null, null, taskIds(), null);
    }

    public Optional<OperationType<?,?>> operation(String qualifiedId){ return Optional.ofNullable(operations.get(qualifiedId)); }

    public List<String> taskIds(){ return List.copyOf(refs.keySet()); }

    public Optional<SourceLocation> source(String taskId){ return Optional.ofNullable(sources.get(taskId)); }

    public void ensureAvailable(String id, SourceLocation source){
        if(refs.containsKey(id))
            throw new ProjectException("PROJECT_DUPLICATE_TASK",
                    Messages.format(locale, "project.duplicateTask", id, sources.get(id)), source, null);
    }

    public void rememberLinks(String id, List<TaskLink> dependsOn, List<TaskLink> after, List<TaskLink> finalizedBy){
        List<TaskLink> all = links.computeIfAbsent(id, key -> new ArrayList<>());
        all.addAll(dependsOn);
        all.addAll(after);
        all.addAll(finalizedBy);
    }

    /** Reports the first link to a task that no script registered, at the linking task's source; then require is strict. */
    public void validateReferences(){
        for(Map.Entry<String, List<TaskLink>> entry : links.entrySet()){
            for(TaskLink link : entry.getValue()){
                if(!refs.containsKey(link.taskId()))
                    throw new ProjectException("UNKNOWN_TASK_NAME",
                            Messages.format(locale, "project.unknownLink", entry.getKey(), link.taskId()),
                            sources.get(entry.getKey()), null);
            }
        }
        validated = true;
    }
}
