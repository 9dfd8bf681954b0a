/*
 * Scope for cleanup closures. Cleanups have no task id, so errors carry a null task id and the
 * model's current source location.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.TaskContext;

import java.util.List;

/** Closure-Bereich eines Cleanups. */
final class CleanupScope extends AbstractScope {

    CleanupScope(TaskContext context, JobDslModel model){ super(model, new GroovyContextFacade(model, null, context)); }

    @Override protected GroovyDslException error(String code, String message, String field, List<String> available, Throwable cause){
        return new GroovyDslException(code, message, null, field, model.currentSource(), available, cause);
    }
}
