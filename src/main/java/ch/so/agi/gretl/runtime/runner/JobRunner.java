/*
 * Runs a frozen JobDefinition once. It binds the parameter values, selects and orders the tasks,
 * executes each task with its own Scope while recording the results by id, then runs every
 * cleanup. Scope is the context handed to conditions, bodies, cleanups and operation executors. It
 * reads the runner's parameters and results maps and can set the finished flag. A parameter error,
 * an unknown target or a cycle throws before any task or cleanup runs, because binding and
 * ordering happen outside the try block.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Stream;

/** Fuehrt eine Jobdefinition aus. */
public final class JobRunner {
    private final JobDefinition definition;
    private final Locale locale;
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Results are filled in run order and returned by run; a task can only read results of tasks
     * that already ran.
     */
    private final Map<String, Object> results = new LinkedHashMap<>();
    /**
     * Set through finishJob; the task loop stops, but cleanups still run.
     */
    private boolean finished;

    private JobRunner(JobDefinition definition){
        this.definition = definition;
        this.locale = definition.locale();
    }

    /**
     * Runs the targets (none: the defaults; no defaults: every task) with the given parameter
     * values and returns the result of each task that ran, by id. Cleanups always run at the end;
     * their failures are added to a task's failure.
     */
    public static Map<String, Object> run(JobDefinition definition, List<String> targets, Map<String, ?> values) throws Exception {
        JobRunner runner = new JobRunner(definition);
        runner.bindParameters(values);
        List<JobDefinition.Task> order = runner.order(targets);
        Exception failure = null;
        try{
            for(JobDefinition.Task task : order){
                // Checked before each task, so a task that calls finishJob still completes and
                // only later tasks are skipped.
                if(runner.finished) break;
                Scope scope = runner.new Scope(task.id());
                // A task whose condition is false gets no result entry, so a later task calling
                // result on it gets RESULT_NOT_AVAILABLE.
                if(task.condition() != null && !task.condition().test(scope)) continue;
                runner.results.put(task.id(), task.body().execute(scope));
            }
        } catch(Exception exception){
            // The first failing task ends the loop, and the tasks after it do not run.
            failure = exception;
        }
        // Each cleanup runs in its own try, in declaration order, with a Scope that has no task
        // id.
        for(JobDefinition.Cleanup cleanup : definition.cleanups()){
            try{
                cleanup.body().run(runner.new Scope(null));
            } catch(Exception exception){
                // The first failure is the one thrown, and later ones are attached to it: if a
                // task fails with A and a cleanup fails with B, A is thrown with B suppressed.
                if(failure == null) failure = exception; else failure.addSuppressed(exception);
            }
        }
        if(failure != null) throw failure;
        return runner.results;
    }

    private void bindParameters(Map<String, ?> values){
        Set<String> declared = new HashSet<>();
        for(JobDefinition.Parameter parameter : definition.parameters()){
            declared.add(parameter.id());
            // An explicitly passed null does not fall back to the default; it counts as missing.
            Object value = values.containsKey(parameter.id()) ? values.get(parameter.id()) : parameter.defaultValue();
            if(value == null)
                throw new ParameterException("MISSING_PARAMETER", parameter.id(), Messages.format(locale, "runner.missingParameter", parameter.id()));
            parameters.put(parameter.id(), value);
        }
        // This runs after all declared parameters are bound, so a missing parameter is reported
        // before an unknown one.
        for(String name : values.keySet()){
            if(!declared.contains(name))
                throw new ParameterException("UNKNOWN_PARAMETER", name, Messages.format(locale, "runner.unknownParameter", name));
        }
    }

    /**
     * The targets, what they depend on and what finalizes them, each after its dependsOn, the
     * selected tasks it runs after, and the task it finalizes.
     */
    private List<JobDefinition.Task> order(List<String> targets){
        Map<String, JobDefinition.Task> tasks = new LinkedHashMap<>();
        definition.tasks().forEach(task -> tasks.put(task.id(), task));
        List<String> roots = !targets.isEmpty() ? targets
                : !definition.defaults().isEmpty() ? definition.defaults() : List.copyOf(tasks.keySet());
        // Only the roots need checking here; freeze has already verified that every link names a
        // task.
        for(String target : roots){
            if(!tasks.containsKey(target))
                throw new DefinitionException("UNKNOWN_TARGET", Messages.format(locale, "runner.unknownTarget", target, tasks.keySet()));
        }
        Set<String> selected = new LinkedHashSet<>();
        // A breadth-first walk selects the roots plus everything reached through dependsOn and
        // finalizedBy, e.g. c dependsOn b and b finalizedBy f selects c, b and f. An after link
        // never pulls a task in.
        Queue<String> pending = new ArrayDeque<>(roots);
        while(!pending.isEmpty()){
            JobDefinition.Task task = tasks.get(pending.remove());
            // add returns false for an id already seen, so each task is expanded once, which also
            // ends the walk on cyclic links.
            if(selected.add(task.id()))
                Stream.of(task.dependsOn(), task.finalizedBy()).flatMap(List::stream).forEach(link -> pending.add(link.taskId()));
        }
        // Maps each selected id to the ids that must run before it.
        Map<String, List<String>> before = new LinkedHashMap<>();
        for(String id : selected){
            JobDefinition.Task task = tasks.get(id);
            List<String> previous = before.computeIfAbsent(id, key -> new ArrayList<>());
            task.dependsOn().forEach(link -> previous.add(link.taskId()));
            // An after link only orders two tasks that are both selected.
            task.after().stream().map(TaskLink::taskId).filter(selected::contains).forEach(previous::add);
            // finalizedBy is inverted: b finalizedBy f adds b to before of f, so f runs after b.
            // Since f is selected, its entry exists when visit reads it.
            task.finalizedBy().forEach(link -> before.computeIfAbsent(link.taskId(), key -> new ArrayList<>()).add(id));
        }
        List<JobDefinition.Task> order = new ArrayList<>();
        Set<String> open = new HashSet<>();
        // Depth-first post-order adds each task after its predecessors; unrelated tasks keep their
        // selection order.
        for(String id : selected) visit(id, tasks, before, open, order);
        return order;
    }

    private void visit(String id, Map<String, JobDefinition.Task> tasks, Map<String, List<String>> before,
                       Set<String> open, List<JobDefinition.Task> order){
        if(order.contains(tasks.get(id))) return;
        // open holds the ids on the current visiting path, so reaching one again is a cycle, e.g.
        // a dependsOn b while b runs after a.
        if(!open.add(id)) throw new DefinitionException("TASK_CYCLE", Messages.format(locale, "runner.cycle", id));
        for(String previous : before.get(id)) visit(previous, tasks, before, open, order);
        open.remove(id);
        order.add(tasks.get(id));
    }

    /** Context of one task or cleanup; it also runs the task's operation. */
    private final class Scope implements TaskContext, OperationCaller, OperationContext {
        private final String taskId;

        Scope(String taskId){ this.taskId = taskId; }

        @Override public Identity identity(){ return new Identity(Optional.ofNullable(taskId)); }

        @SuppressWarnings("unchecked")
        @Override public <T> T result(TaskRef<T> ref){
            // containsKey separates a task that ran and returned null, whose result is null, from
            // one that did not run, which fails.
            if(!results.containsKey(ref.id()))
                throw new ResultAccessException("RESULT_NOT_AVAILABLE", Messages.format(locale, "runner.resultMissing", ref.id()));
            return (T) results.get(ref.id());
        }

        @SuppressWarnings("unchecked")
        @Override public <T> Optional<T> resultOptional(TaskRef<T> ref){ return Optional.ofNullable((T) results.get(ref.id())); }

        @Override public Object parameter(String id){
            if(!parameters.containsKey(id))
                throw new ParameterException("UNKNOWN_PARAMETER", id, Messages.format(locale, "runner.unknownParameter", id));
            return parameters.get(id);
        }

        @Override public void finishJob(String reason){ finished = true; }

        @Override public <C, R> R invoke(OperationType<C, R> type, RequestFactory<C> requests) throws Exception {
            // The same Scope serves as operation and task context for the request and as the
            // context of the executor.
            return type.executor().execute(requests.create(this, this), this);
        }

        @Override public Locale locale(){ return locale; }
    }
}
