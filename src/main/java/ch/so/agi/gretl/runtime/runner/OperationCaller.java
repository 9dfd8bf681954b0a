package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;

/** Fuehrt eine Operation mit einer im Task erzeugten Anfrage aus. */
public interface OperationCaller {
    <C, R> R invoke(OperationType<C, R> type, RequestFactory<C> requests) throws Exception;

    /** Builds the request once the operation context exists. */
    @FunctionalInterface
    interface RequestFactory<C> {
        C create(OperationContext operation, TaskContext task) throws Exception;
    }
}
