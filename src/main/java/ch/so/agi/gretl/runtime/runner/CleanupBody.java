package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;

/** Aufraeumarbeit am Ende eines Joblaufs. */
@FunctionalInterface
public interface CleanupBody {
    void run(TaskContext context) throws Exception;
}
