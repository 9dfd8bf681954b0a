package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/** Beschreibung einer Operation mit Ein- und Ausgabefeldern. */
public record OperationType<C, R>(String id, String symbol, List<InputField<C, ?>> inputs,
                                  List<OutputField<R, ?>> outputs, Supplier<ConfigBuilder<C>> builderFactory,
                                  Executor<C, R> executor) {
    public OperationType {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    /** The work of the operation, run once per task execution with the built request. */
    @FunctionalInterface
    public interface Executor<C, R> {
        R execute(C request, OperationContext context) throws Exception;
    }
}
