/*
 * Holds the state shared by one main job script and the scripts it applies: the builder,
 * registered task references with their operation types, the DSL symbols from the operation
 * registry, and the mapping from virtual file names to original files. With a ProjectPath scope
 * (project mode), names are qualified by the scope and tasks are registered and resolved through a
 * ProjectTaskIndex. Without a scope, tasks live in the maps taken from DefinitionScopeState. A
 * virtual source name switches position lookup and stack remapping to the mapped form. Fragments
 * can be applied only while a FragmentLoadSession is set, and freeze builds the JobDefinition
 * once, outside fragments and only outside project mode.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectTaskIndex;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobDefinitionBuilder;
import ch.so.agi.gretl.runtime.runner.ParameterException;
import ch.so.agi.gretl.runtime.runner.TaskLink;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Gemeinsames Modell der Elemente eines Haupt- und seiner Ergaenzungs-Scripts. */
final class JobDslModel {
    static final String BINDING_NAME = "__gretlModel";
    private final DefinitionEnvironment environment;
    private final JobDefinitionBuilder builder;
    private final Path scriptFile;
    private final Map<String, TaskRef<?>> taskRefs;
    private final Map<String, OperationType<?,?>> taskOperations;
    /**
     * Set only during a fragment load: apply requires it, and freeze refuses to run while it is
     * set.
     */
    private FragmentLoadSession fragments;
    private final Map<String, OperationType<?,?>> symbols;
    private final ProjectPath scope;
    private final ProjectTaskIndex index;
    private final String virtualSourceName;
    private final Map<String, Path> sourceFiles;
    /**
     * Null until freeze builds it or attachDefinition supplies it; sourceForTask falls back to the
     * live position while it is null.
     */
    private JobDefinition definition;

    JobDslModel(DefinitionEnvironment environment, JobDefinitionBuilder builder, Path scriptFile){
        this(environment, builder, scriptFile, null, null, null, Map.of());
    }

    JobDslModel(DefinitionEnvironment environment, JobDefinitionBuilder builder, Path scriptFile,
                  ProjectPath scope, ProjectTaskIndex index, String virtualSourceName, Map<String, Path> sourceFiles){
        // Starts a new DefinitionScopeState around the builder, which supplies the task maps.
        this(environment, new DefinitionScopeState(builder), scriptFile, scope, index, virtualSourceName, sourceFiles);
    }

    JobDslModel(DefinitionEnvironment environment, DefinitionScopeState state, Path scriptFile,
                  ProjectPath scope, ProjectTaskIndex index, String virtualSourceName, Map<String, Path> sourceFiles){
        // The task maps are the state's own maps, not copies, so registrations made here are seen
        // by every model built on the same state.
        this.taskRefs = state.taskRefs;
        this.taskOperations = state.taskOperations;
        this.scope = scope;
        this.index = index;
        this.virtualSourceName = virtualSourceName;
        // Map.copyOf takes an immutable snapshot and throws on null keys or values.
        this.sourceFiles = Map.copyOf(sourceFiles);
        this.environment = environment;
        this.builder = state.builder;
        // Stored absolute and normalized, so every position derived from it names the same path
        // form.
        this.scriptFile = scriptFile.toAbsolutePath().normalize();
        Map<String, OperationType<?,?>> resolvedSymbols = new LinkedHashMap<>();
        // Symbols keep registry order, and putIfAbsent keeps the first type per symbol: a registry
        // [A with symbol "copy", B with symbol "copy"] maps copy to A.
        for(OperationType<?,?> operationType : environment.registry().all())
            resolvedSymbols.putIfAbsent(operationType.symbol(), operationType);
        this.symbols = Collections.unmodifiableMap(resolvedSymbols);
    }

    DefinitionEnvironment environment() { return environment; }
    JobDefinitionBuilder builder() { return builder; }
    Path scriptFile() { return scriptFile; }
    SourceLocation source() {
        // With a virtual name the full path is used at 0:0; otherwise fallback gives only the file
        // name at 0:0.
        return virtualSourceName != null ? new SourceLocation(scriptFile.toString(), 0, 0) : SourceLocations.fallback(scriptFile);
    }
    Map<String, OperationType<?,?>> symbols() { return symbols; }
    Optional<OperationType<?,?>> operationSymbol(String name){ return Optional.ofNullable(symbols.get(name)); }
    /**
     * In project mode only the index records the task, with the current source; otherwise a null
     * operation type removes the old entry, so a re-registered name no longer reports its previous
     * type.
     */
    void registerTask(String localName, TaskRef<?> ref, OperationType<?,?> operationType){
        if(projectMode()){
            index.register(localName, ref, operationType, currentSource());
            return;
        }
        taskRefs.put(localName, ref);
        if(operationType == null) taskOperations.remove(localName); else taskOperations.put(localName, operationType);
    }
    TaskRef<?> resolveTask(String name, String taskId){
        if(projectMode()){
            try{
                // The name is resolved against the scope first, and an index failure is rethrown
                // with the caller's task id and the current source, keeping code, message and
                // available names.
                return index.require(qualifiedReference(name), taskId);
            } catch(GroovyDslException exception){
                throw new GroovyDslException(exception.code(), exception.getMessage(), taskId, null, currentSource(),
                        exception.available(), exception);
            }
        }
        TaskRef<?> ref = taskRefs.get(name);
        // The unknown-name error offers all registered task names as alternatives.
        if(ref == null) throw new GroovyDslException(
                "UNKNOWN_TASK_NAME",
                Messages.format(environment.locale(), "error.groovy.unknownTask", name),
                taskId,
                null,
                SourceLocations.current(scriptFile),
                taskNames(),
                null);
        return ref;
    }
    Optional<OperationType<?,?>> taskOperation(String name){
        return projectMode() ? index.operation(qualifiedReference(name)) : Optional.ofNullable(taskOperations.get(name));
    }
    List<String> taskNames(){ return projectMode() ? index.taskIds() : List.copyOf(taskRefs.keySet()); }

    JobDefinition definition(){ return definition; }
    void freeze(){
        if(fragments != null) throw fragments.error(this, "APPLY_OUTSIDE_DEFINITION");
        if(definition == null){
            if(projectMode()){
                throw new GroovyDslException(
                        "PROJECT_FREEZE_CONTROLLED",
                        Messages.get(environment.locale(), "project.freezeControlled"),
                        null,
                        null,
                        currentSource(),
                        List.of(),
                        null);
            }
            definition = builder.freeze();
        }
    }

    boolean projectMode(){ return scope != null; }
    boolean mappedSources(){ return virtualSourceName != null; }
    String qualifiedTaskId(String id){ return qualifyLocal(id); }

    /**
     * Outside project mode a colon in a parameter name is rejected because plain names are never
     * qualified; in project mode the scope decides whether the name is valid.
     */
    String qualifiedParameterId(String id){
        if(!projectMode()){
            if(id != null && id.contains(":"))
                throw new ParameterException("INVALID_PARAMETER_DECLARATION", id, "Invalid parameter name: " + id);
        }
        return qualifyLocal(id);
    }
    String qualifiedCleanupId(String id){ return qualifyLocal(id); }
    String parameterReference(String id){ return qualifiedReference(id); }

    /**
     * Definitions are qualified with qualifyLocal and references with resolveReference; in both,
     * an IllegalArgumentException from the scope becomes PROJECT_NAME_INVALID naming the id and
     * the scope.
     */
    private String qualifyLocal(String id){
        if(!projectMode()) return id;
        try{
            return scope.qualifyLocal(id);
        } catch(IllegalArgumentException exception){
            throw invalidName(id, exception);
        }
    }
    String qualifiedReference(String id){
        if(!projectMode()) return id;
        try{
            return scope.resolveReference(id);
        } catch(IllegalArgumentException exception){
            throw invalidName(id, exception);
        }
    }
    private GroovyDslException invalidName(String id, Throwable cause){
        return new GroovyDslException(
                "PROJECT_NAME_INVALID",
                Messages.format(environment.locale(), "project.nameInvalid", id, scope),
                null,
                null,
                currentSource(),
                List.of(),
                cause);
    }
    void ensureAvailable(String id){ if(projectMode()) index.ensureAvailable(id, currentSource()); }
    void registerLinks(String id, List<TaskLink> dependsOn, List<TaskLink> after, List<TaskLink> finalizedBy){
        if(projectMode()) index.rememberLinks(id, dependsOn, after, finalizedBy);
    }
    /**
     * In project mode a relative value is resolved against the scope's directory and normalized,
     * so directory "a/b" and value "../x.csv" give "a/x.csv"; absolute values and all values
     * outside project mode pass unchanged.
     */
    String resourceRelativePath(String value){ return projectMode() && !Path.of(value).isAbsolute() ? scope.relativeDirectory().resolve(value).normalize().toString() : value; }

    /**
     * The resource path is then resolved against the job root.
     */
    Path file(String value){ return environment.jobRoot().resolve(resourceRelativePath(value)); }

    SourceLocation currentSource(){ return SourceLocations.current(scriptFile, virtualSourceName); }
    /**
     * The live position is replaced only when the live line is 0. The replacement comes from the
     * project index or from the built definition. Before a definition exists, the live position
     * is returned.
     */
    SourceLocation sourceForTask(String taskId){
        SourceLocation live = currentSource();
        if(live.line() <= 0){
            if(projectMode()) return index.source(taskId).orElse(live);
            if(definition == null) return live;
            return definition.task(taskId)
                .map(task -> new SourceLocation(task.source().file(), task.source().line(), task.source().column()))
                .orElse(live);
        }
        return live;
    }
    SourceLocation failureSource(Throwable throwable){ return SourceLocations.from(throwable, scriptFile, virtualSourceName); }
    /**
     * Frames are rewritten only when a virtual source name is set.
     */
    void remap(Throwable throwable){
        if(virtualSourceName != null) SourceLocations.remap(throwable, sourceFiles);
    }
    void attachDefinition(JobDefinition built){ definition = built; }
    void fragments(FragmentLoadSession value){ fragments = value; }
    /**
     * Outside a fragment load session this fails with APPLY_OUTSIDE_DEFINITION naming the script
     * file.
     */
    void apply(Map<String,?> request){
        if(fragments == null)
            throw new GroovyDslException(
                    "APPLY_OUTSIDE_DEFINITION",
                    Messages.format(environment.locale(),"apply.APPLY_OUTSIDE_DEFINITION", scriptFile),
                    null,
                    null,
                    currentSource(),
                    List.of(),
                    null);
        fragments.apply(this, request);
    }
    /**
     * Default checks are skipped when no load session is active.
     */
    void checkDefaults(){ if(fragments != null) fragments.checkDefaults(this); }
    UserMessageSink userMessages(){ return environment.userMessages(); }

    Set<String> availableSymbols(){ return symbols.keySet(); }

}
