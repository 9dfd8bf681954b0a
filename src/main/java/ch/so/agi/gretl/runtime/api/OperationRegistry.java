package ch.so.agi.gretl.runtime.api;

import java.util.List;

/** Verzeichnis der Operationen, die der Aufrufer bereitstellt. */
@FunctionalInterface
public interface OperationRegistry {
    List<OperationType<?, ?>> all();
}
