/*
 * Base of the closure scopes that Groovy code runs in at job run time. Result lookups, parameters
 * and `finishJob` go through the shared `GroovyContextFacade`, while `file`, `println` and `apply`
 * go to the `JobDslModel`. Each subclass builds its own `GroovyDslException`, filling in its task
 * id and source location.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.TaskRef;

import groovy.lang.GroovyObjectSupport;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Gemeinsame Hilfsfunktionen der Closure-Bereiche. */
abstract class AbstractScope extends GroovyObjectSupport {
    protected final JobDslModel model;
    protected final GroovyContextFacade facade;

    AbstractScope(JobDslModel model, GroovyContextFacade facade){
        this.model = model;
        this.facade = facade;
    }

    /**
     * By Groovy property naming this getter makes the facade readable as `ctx` inside closures.
     */
    public GroovyContextFacade getCtx(){ return facade; }
    public Object result(String taskName){ return facade.result(taskName); }
    public Optional<Object> resultOptional(String taskName){ return facade.resultOptional(taskName); }
    public <T> T result(TaskRef<T> ref){ return facade.result(ref); }
    public <T> Optional<T> resultOptional(TaskRef<T> ref){ return facade.resultOptional(ref); }
    public Object parameter(String id){ return facade.parameter(id); }
    public void finishJob(String reason){ facade.finishJob(reason); }
    public Path file(String path){ return model.file(path); }
    /**
     * Output goes to the model's user message sink rather than directly to standard output.
     */
    public void println(Object value){ model.userMessages().println(String.valueOf(value)); }

    /** Fails at run time, since fragments are applied only while the definition is loaded. */
    public void apply(Map<String,?> request){ model.apply(request); }

    protected abstract GroovyDslException error(String code, String message, String field, List<String> available, Throwable cause);
}
