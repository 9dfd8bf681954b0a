/*
 * Shared test fixture: a Sum operation type that adds up a list of integers, a definition
 * environment that records printed lines, and a helper that writes script files.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Gemeinsame Hilfen der Tests: eine Summen-Operation und Script-Dateien. */
final class TestJobs {
    record Sum(List<Integer> values) { }
    /**
     * SUM always leaves missing null, which the null-output test relies on.
     */
    record Total(Integer total, Integer missing) { }

    /**
     * Registered as test.sum with DSL name Sum; values is required with no default, and the result
     * total is the sum, e.g. [1, 2, 4] gives 7.
     */
    @SuppressWarnings("unchecked")
    static final OperationType<Sum, Total> SUM = new OperationType<>("test.sum", "Sum",
            List.of(new InputField<Sum, List<Integer>>("values", true, Optional.empty(), value -> (List<Integer>) value,
                    (builder, value) -> ((Builder) builder).values = value)),
            List.of(new OutputField<Total, Integer>("total", Total::total, false),
                    new OutputField<Total, Integer>("missing", Total::missing, false)),
            Builder::new,
            (request, context) -> new Total(request.values().stream().mapToInt(Integer::intValue).sum(), null));

    static final class Builder implements ConfigBuilder<Sum> {
        List<Integer> values;
        @Override public Sum build(){ return new Sum(values); }
    }

    /**
     * Every line a script prints through this instance's environment, in order.
     */
    final List<String> printed = new ArrayList<>();

    /**
     * Offers only SUM as operation, uses the root for both directory arguments and the German
     * locale.
     */
    DefinitionEnvironment environment(Path root){
        return new DefinitionEnvironment(() -> List.of(SUM), root, root, printed::add, Locale.GERMAN);
    }

    /**
     * Creates missing parent directories, overwrites an existing file and returns its path.
     */
    static Path write(Path root, String name, String text) throws IOException {
        Path file = root.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
