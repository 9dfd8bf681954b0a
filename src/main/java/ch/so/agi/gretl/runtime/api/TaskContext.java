package ch.so.agi.gretl.runtime.api;

import java.util.Optional;

/** Sicht eines laufenden Tasks oder Cleanups auf den Joblauf. */
public interface TaskContext {
    Identity identity();

    <T> T result(TaskRef<T> ref);

    <T> Optional<T> resultOptional(TaskRef<T> ref);

    Object parameter(String id);

    /** Stops the tasks that have not run yet; cleanups still run. */
    void finishJob(String reason);

    /** The task id is empty for cleanups. */
    record Identity(Optional<String> taskId) { }
}
