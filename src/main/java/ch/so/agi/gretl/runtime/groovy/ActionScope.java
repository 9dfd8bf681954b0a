/*
 * Scope for action and condition closures. Its task id is used twice in errors: as the exception's
 * task id, and to find the task's source location through `sourceForTask`.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.TaskContext;

import java.util.List;

/** Closure-Bereich einer Aktion oder Bedingung. */
final class ActionScope extends AbstractScope {
    private final String taskId;

    ActionScope(TaskContext context, JobDslModel model){
        // The facade gets no `OperationContext`, so result views use the environment's locale.
        super(model, new GroovyContextFacade(model, null, context));
        taskId = context.identity().taskId().orElse(null);
    }

    GroovyContextFacade contextFacade(){ return facade; }

    @Override protected GroovyDslException error(String code, String message, String field, List<String> available, Throwable cause){
        return new GroovyDslException(code, message, taskId, field, model.sourceForTask(taskId), available, cause);
    }
}
