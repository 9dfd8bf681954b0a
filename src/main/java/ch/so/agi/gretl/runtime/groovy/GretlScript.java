/*
 * Base class of job scripts, whose methods are the DSL words that scripts call; `CompilerSettings`
 * makes compiled scripts extend it. Each word fetches the `JobDslModel` from the script binding
 * under `BINDING_NAME`, so the binding must hold that model before `run`. To register a task, the
 * name is qualified, checked for being free, its link options are resolved to task ids, and the
 * task is added to the builder. Finally the name, reference and operation type are recorded in the
 * model.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.TaskBody;
import ch.so.agi.gretl.runtime.runner.TaskCondition;
import ch.so.agi.gretl.runtime.runner.TaskLink;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Basisklasse der Job-Scripts mit den Woertern der DSL. */
public abstract class GretlScript extends Script {

    public GretlScript() {}

    public GretlScript(Binding binding){ super(binding); }

    /**
     * The configuration closure is wrapped into a typed body that fills the operation's request.
     */
    public TaskRef<?> task(String name, OperationType<?,?> type, Closure<?> configure){ return task(Map.of(), name, type, configure); }

    public TaskRef<?> task(Map<String,?> options, String name, OperationType<?,?> type, Closure<?> configure){
        return register(options, name, type, GroovyTaskAdapter.typedBody(type, configure, model()));
    }

    /**
     * Action tasks carry no operation type.
     */
    public TaskRef<?> task(String name, Closure<?> action){ return task(Map.of(), name, action); }

    public TaskRef<?> task(Map<String,?> options, String name, Closure<?> action){
        return register(options, name, null, GroovyTaskAdapter.actionBody(action, model()));
    }

    public void parameter(String name){ parameter(name, null); }

    /** A null default makes the parameter required. */
    public void parameter(String name, Object defaultValue){
        JobDslModel model = model();
        // The name is qualified by the model before it reaches the builder.
        model.builder().parameter(model.qualifiedParameterId(name), defaultValue);
    }

    public void cleanup(String name, Closure<?> body){
        JobDslModel model = model();
        model.builder().cleanup(model.qualifiedCleanupId(name), GroovyTaskAdapter.cleanupBody(body, model));
    }

    public void apply(Map<String,?> request){ model().apply(request); }

    public Path file(String path){ return model().file(path); }

    /**
     * Replaces `Script.println` so that script output goes to the user message sink.
     */
    @Override public void println(Object value){ model().userMessages().println(String.valueOf(value)); }

    public JobDefinition freeze(){
        // Freezes through the model and returns the definition attached to it.
        JobDslModel model = model();
        model.freeze();
        return model.definition();
    }

    private JobDslModel model(){ return (JobDslModel) getBinding().getVariable(JobDslModel.BINDING_NAME); }

    private TaskRef<?> register(Map<String,?> options, String name, OperationType<?,?> type, TaskBody<?> body){
        JobDslModel model = model();
        String id = model.qualifiedTaskId(name);
        // Checked before any link is resolved, so a taken name fails first.
        model.ensureAvailable(id);
        List<TaskLink> dependsOn = links(model, options.get("dependsOn"), id);
        List<TaskLink> after = links(model, options.get("after"), id);
        List<TaskLink> finalizedBy = links(model, options.get("finalizedBy"), id);
        // The links are registered with the model before the task is added to the builder.
        model.registerLinks(id, dependsOn, after, finalizedBy);
        // `when` must hold a Closure; any other non-null value fails at the cast.
        TaskCondition condition = options.get("when") == null ? null : GroovyTaskAdapter.condition((Closure<?>) options.get("when"), model);
        TaskRef<?> ref = model.builder().task(id, body, condition, dependsOn, after, finalizedBy, model.currentSource());
        model.registerTask(name, ref, type);
        return ref;
    }

    /** A link option holds a task name, a TaskRef, or a list of them. */
    private static List<TaskLink> links(JobDslModel model, Object value, String taskId){
        if(value == null) return List.of();
        // One value is wrapped as a single item, so `dependsOn: 'a'` gives one link and
        // `dependsOn: ['a', refB]` gives two. A `TaskRef` is used by its id; anything else is
        // resolved by its `toString` relative to the task being declared.
        Collection<?> items = value instanceof Collection<?> collection ? collection : List.of(value);
        return items.stream()
                .map(item -> new TaskLink(item instanceof TaskRef<?> ref ? ref.id() : model.resolveTask(item.toString(), taskId).id()))
                .toList();
    }
}
