/*
 * Adapts Groovy closures from the job DSL to the core task contracts: a typed operation body, a
 * free action body, a Boolean condition and a cleanup body. Each factory returns a lambda that,
 * when the runner calls it, builds a scope object and passes closure and scope to evaluateClosure.
 * evaluateClosure rehydrates the closure onto that scope with delegate-only resolution and calls
 * it with zero or one argument. Unknown properties and helpers, and DSL errors without a position,
 * become GroovyDslException with a code, a message in the model's locale and a source position.
 * Failures are remapped to original files through the shared JobDslModel before they leave.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.runner.CleanupBody;
import ch.so.agi.gretl.runtime.runner.OperationCaller;
import ch.so.agi.gretl.runtime.runner.ResultAccessException;
import ch.so.agi.gretl.runtime.runner.TaskBody;
import ch.so.agi.gretl.runtime.runner.TaskCondition;

import groovy.lang.Closure;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;

import java.util.List;

/** Adaptiert Groovy-Closures auf Core-Vertragstypen. */
public final class GroovyTaskAdapter {
    private GroovyTaskAdapter() {}

    /**
     * The closure is not run here: the lambda given to caller.invoke returns the result of
     * TaskConfigurationScope.buildRequest, built from the closure, the model and the operation and
     * context that invoke supplies.
     */
    @SuppressWarnings("unchecked")
    public static <C, R> TaskBody<R> typedBody(
            OperationType<C, R> type,
            Closure<?> configure,
            JobDslModel model){
        return context -> {
            // Any other context type fails with NO_OPERATION_CALLER before any closure code runs.
            if(!(context instanceof OperationCaller caller))
                throw new GroovyDslException("NO_OPERATION_CALLER", msg(model,"error.groovy.noCallerTyped"));

            return caller.invoke(type, (ctx, operation)->{
                return new TaskConfigurationScope<>(type, configure, model, operation, ctx).buildRequest();
            });
        };
    }

    /**
     * The closure gets an ActionScope as delegate and the scope's context facade as its optional
     * argument, and the task id, if present, is attached to any error; the catch passes every
     * throwable on unchanged, checked ones included.
     */
    public static TaskBody<Object> actionBody(Closure<?> body, JobDslModel model){
        return context -> {
            try{
                ActionScope scope = new ActionScope(context, model);
                String taskIdentifier = context.identity().taskId().orElse(null);
                return evaluateClosure(body, scope, scope.contextFacade(), model, "action", taskIdentifier);
            } catch (Throwable thrown){
                throw rethrowUnchecked(thrown);
            }
        };
    }

    /**
     * Evaluated like an action but under the kind "when"; only a Boolean result counts, so Groovy
     * truthiness does not apply: returning 1 or "yes" fails with CONDITION_NOT_BOOLEAN naming
     * java.lang.Integer or java.lang.String, and returning null names "null".
     */
    public static TaskCondition condition(Closure<?> condition, JobDslModel model){
        return context -> {
            ActionScope scope = new ActionScope(context, model);
            String taskIdentifier = context.identity().taskId().orElse(null);
            Object value = evaluateClosure(condition, scope, scope.contextFacade(), model, "when", taskIdentifier);
            if(value instanceof Boolean bool) return bool;
            throw new GroovyDslException(
                    "CONDITION_NOT_BOOLEAN",
                    msg(model,"error.groovy.conditionNotBoolean", value == null ? "null" : value.getClass().getName()),
                    taskIdentifier,
                    null,
                    model.sourceForTask(taskIdentifier),
                    List.of(),
                    null);
        };
    }

    /**
     * The closure's delegate is a CleanupScope; its single argument is that same scope in project
     * mode and the raw runner context otherwise, and no task id is passed, so cleanup errors carry
     * none.
     */
    public static CleanupBody cleanupBody(Closure<?> body, JobDslModel model){
        return context -> {
            CleanupScope localScope = new CleanupScope(context, model);
            evaluateClosure(body, localScope, model.projectMode() ? localScope : context, model, "cleanup", null);
        };
    }

    /**
     * Precondition: a non-null closure, else MISSING_CLOSURE naming the kind. The result is the
     * closure's return value, and the caller's closure is not modified because rehydrate returns a
     * copy with the new delegate and the old owner and this.
     */
    static Object evaluateClosure(
            Closure<?> closure,
            Object delegate,
            Object parameter,
            JobDslModel model,
            String closureKind,
            String taskId) throws Exception{
        if(closure == null)
            throw new GroovyDslException("MISSING_CLOSURE", msg(model,"error.groovy.missingClosure", closureKind), taskId, null, model.currentSource(), List.of(), null);

        Closure<?> rehydrated = closure.rehydrate(delegate, closure.getOwner(), closure.getThisObject());
        // DELEGATE_ONLY resolves every unqualified name on the scope alone, so a misspelled
        // property or helper raises MissingPropertyException or MissingMethodException instead of
        // reaching the script or its binding.
        rehydrated.setResolveStrategy(Closure.DELEGATE_ONLY);

        try{
            // An implicit-it closure { ... } reports 1 and receives the parameter, { -> ... }
            // reports 0 and is called bare, and { a, b -> ... } reports 2 and fails with
            // CLOSURE_ARITY.
            int arguments = rehydrated.getMaximumNumberOfParameters();
            if(arguments == 0) return rehydrated.call();
            if(arguments == 1) return rehydrated.call(parameter);

            throw new GroovyDslException(
                    "CLOSURE_ARITY",
                    msg(model,"error.groovy.closureArity", closureKind, arguments),
                    taskId,
                    null,
                    model.currentSource(),
                    List.of(),
                    null);
        } catch (GroovyDslException exception){
            // A DSL error from inside the closure keeps its position if the line is positive;
            // otherwise it gets a stack-derived position and this task id, and its frames are
            // remapped before it is rethrown.
            GroovyDslException mapped = withSource(exception, model, taskId);
            model.remap(mapped);
            throw mapped;
        } catch (MissingPropertyException exception){
            // Unknown names are reported with the missing property or method as field name and a
            // position taken from the exception's stack.
            throw mapped(new GroovyDslException(
                    "UNKNOWN_PROPERTY",
                    msg(model,"error.groovy.unknownProperty", exception.getProperty(), closureKind),
                    taskId,
                    exception.getProperty(),
                    model.failureSource(exception),
                    List.of(),
                    exception), model);
        } catch (MissingMethodException exception){
            throw mapped(new GroovyDslException(
                    "UNKNOWN_HELPER",
                    msg(model,"error.groovy.unknownHelper", exception.getMethod(), closureKind),
                    taskId,
                    exception.getMethod(),
                    model.failureSource(exception),
                    List.of(),
                    exception), model);
        } catch (Exception | Error failure){
            // Every other failure is remapped and rethrown as is; only with mapped sources is a
            // ResultAccessException rewrapped, keeping its code and message but adding the task id
            // and a source found in its stack.
            model.remap(failure);
            if(!model.mappedSources() || !(failure instanceof ResultAccessException access)) throw failure;
            throw new GroovyDslException(
                    access.code(),
                    access.getMessage(),
                    taskId,
                    null,
                    model.failureSource(access),
                    List.of(),
                    access);
        }
    }
    private static GroovyDslException mapped(GroovyDslException failure, JobDslModel model){
        model.remap(failure);
        return failure;
    }
    /**
     * Every message uses the locale of the model's environment.
     */
    private static String msg(JobDslModel model, String key, Object... args) {
        return Messages.format(model.environment().locale(), key, args);
    }

    /**
     * An existing source is kept only if it has a positive line. Otherwise the position is taken
     * from the failure's stack trace, a missing task id from the running task, and the old
     * exception becomes the cause.
     */
    private static GroovyDslException withSource(GroovyDslException exception, JobDslModel model, String taskId){
        if(exception.source() != null && exception.source().line() > 0) return exception;
        return new GroovyDslException(
                exception.code(),
                exception.getMessage(),
                exception.taskId() != null ? exception.taskId() : taskId,
                exception.fieldName(),
                model.failureSource(exception),
                exception.available(),
                exception);
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked throwables pass without a
     * throws clause; the RuntimeException return type lets callers write throw
     * rethrowUnchecked(...), although the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
