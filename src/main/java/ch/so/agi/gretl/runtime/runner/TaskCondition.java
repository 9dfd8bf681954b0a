package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

/** Bedingung, unter der ein Task laeuft. */
@FunctionalInterface
public interface TaskCondition {
    boolean test(TaskContext context) throws Exception;
}
