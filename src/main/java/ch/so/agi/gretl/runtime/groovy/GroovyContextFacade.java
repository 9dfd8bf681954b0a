package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.Locale;
import java.util.Optional;

/** Sicht der Closures auf den Joblauf, als {@code ctx} erreichbar. */
public final class GroovyContextFacade {
    private final JobDslModel model;
    private final OperationContext inner;
    private final TaskContext outer;

    /** inner is null outside a running operation. */
    GroovyContextFacade(JobDslModel model, OperationContext inner, TaskContext outer){
        this.model = model;
        this.inner = inner;
        this.outer = outer;
    }

    /** The result of a typed task is wrapped in a ResultView, any other result is returned as it is. */
    public Object result(String taskName){
        return view(taskName, outer.result(model.resolveTask(taskName, taskId())));
    }

    public Optional<Object> resultOptional(String taskName){
        return outer.resultOptional(model.resolveTask(taskName, taskId())).map(value -> view(taskName, value));
    }

    public <T> T result(TaskRef<T> ref){ return outer.result(ref); }
    public <T> Optional<T> resultOptional(TaskRef<T> ref){ return outer.resultOptional(ref); }
    public Object parameter(String id){ return outer.parameter(model.parameterReference(id)); }
    public void finishJob(String reason){ outer.finishJob(reason); }

    @SuppressWarnings("unchecked")
    private Object view(String taskName, Object value){
        Locale locale = inner != null ? inner.locale() : model.environment().locale();
        return model.taskOperation(taskName)
                .<Object>map(operation -> new ResultView<>((OperationType<?,Object>) operation, value, locale))
                .orElse(value);
    }

    private String taskId(){ return outer.identity().taskId().orElse(null); }
}
