/*
 * A task's work: computes its result from the context, may throw anything.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

/** Arbeit eines Tasks. */
@FunctionalInterface
public interface TaskBody<R> {
    R execute(TaskContext context) throws Exception;
}
