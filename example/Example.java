/*
 * Runs a GRETL job from the command line: the first argument is a job script or a project folder,
 * and each later argument is either a target or a `-Pname=value` parameter. It registers its own
 * `SUM` operation through a lambda `OperationRegistry`. It then loads the job with
 * `GroovyJobLoader`: a directory is read as a project, and a file is loaded with its parent folder
 * as job root. `JobRunner` runs the job, and each returned result is printed as `id = result`.
 * Failures are printed to standard error with their code and end the process with status 1; a
 * missing path argument ends it with status 2.
 */
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationRegistry;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.groovy.DefinitionEnvironment;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.GroovyJobLoader;
import ch.so.agi.gretl.runtime.groovy.project.GretlProject;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobRunner;
import ch.so.agi.gretl.runtime.runner.ParameterException;
import ch.so.agi.gretl.runtime.runner.ResultAccessException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Beispielprogramm: laedt ein Job-Script oder ein Projekt und fuehrt es aus.
 *
 * <p>It plays the caller's part: it registers one operation of its own, {@code Sum}, which adds
 * the given numbers and those of an optional CSV file.</p>
 */
public final class Example {

    /**
     * The built request; `source` stays null when the script sets no `source` input.
     */
    record SumRequest(List<Number> values, Path source) { }

    record SumResult(long total, int count) { }

    /**
     * Mutable target of the input fields' `assign` lambdas. `values` starts as an empty list, and
     * `build` hands over whatever the fields have written.
     */
    static final class SumBuilder implements ConfigBuilder<SumRequest> {
        List<Number> values = List.of();
        Path source;

        @Override public SumRequest build() { return new SumRequest(values, source); }
    }

    /**
     * The casts are unchecked because `convert` receives a plain Object. `values` is required and
     * is copied with `List.copyOf`, which gives an unmodifiable list and rejects null elements.
     * `source` is optional and only cast to Path. Both outputs are declared non-nullable.
     */
    @SuppressWarnings("unchecked")
    static final OperationType<SumRequest, SumResult> SUM = new OperationType<>("example.sum", "Sum",
            List.of(new InputField<SumRequest, List<Number>>("values", true, Optional.empty(),
                            value -> List.copyOf((List<Number>) value), (builder, value) -> ((SumBuilder) builder).values = value),
                    new InputField<SumRequest, Path>("source", false, Optional.empty(),
                            value -> (Path) value, (builder, value) -> ((SumBuilder) builder).source = value)),
            List.of(new OutputField<SumResult, Long>("total", SumResult::total, false),
                    new OutputField<SumResult, Integer>("count", SumResult::count, false)),
            SumBuilder::new,
            (request, context) -> {
                // Copied into a mutable list so that the numbers read from the file can be
                // appended.
                List<Number> numbers = new ArrayList<>(request.values());
                if (request.source() != null) {
                    // Splits the file on runs of commas and whitespace, so `"1, 2\n3"` gives the
                    // cells 1, 2 and 3. A leading separator yields an empty first cell, which the
                    // `isBlank` test skips. A non-integer cell makes `parseLong` throw, which
                    // fails the execution.
                    for (String cell : Files.readString(request.source()).split("[,\\s]+")) {
                        if (!cell.isBlank()) numbers.add(Long.parseLong(cell.trim()));
                    }
                }
                // Each number counts through `longValue`, so fractions are cut off. With `values`
                // [1, 2] and a file holding `"3,4"`, `total` is 10 and `count` is 4.
                return new SumResult(numbers.stream().mapToLong(Number::longValue).sum(), numbers.size());
            });

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: example/run <job script | project folder> [targets...] [-Pname=value...]");
            System.exit(2);
        }
        // Made absolute and normalized so that `getParent` below yields the folder of a script
        // file.
        Path path = Path.of(args[0]).toAbsolutePath().normalize();
        List<String> targets = new ArrayList<>();
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (String argument : Arrays.asList(args).subList(1, args.length)) {
            // Only arguments with both `-P` and `=` are parameters, split at the first `=`, so
            // `-Pa=b=c` sets `a` to `b=c` and `-Pflag` becomes a target. A repeated name keeps its
            // last value.
            if (argument.startsWith("-P") && argument.contains("=")) {
                parameters.put(argument.substring(2, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
            } else {
                targets.add(argument);
            }
        }
        OperationRegistry registry = () -> List.of(SUM);
        // The directory the program was started in, passed to the definition as its start folder.
        Path cwd = Path.of("").toAbsolutePath();
        GroovyJobLoader loader = new GroovyJobLoader();
        try {
            // A project uses the folder itself as job root; a single script uses its parent
            // folder.
            JobDefinition definition = Files.isDirectory(path)
                    ? loader.loadProject(GretlProject.read(path, Locale.GERMAN),
                            new DefinitionEnvironment(registry, path, cwd, System.out::println, Locale.GERMAN))
                    : loader.load(path, new DefinitionEnvironment(registry, path.getParent(), cwd, System.out::println, Locale.GERMAN));
            JobRunner.run(definition, targets, parameters).forEach((id, result) -> System.out.println(id + " = " + result));
        } catch (GroovyDslException failure) {
            // Task id and source location are appended only when the exception carries them.
            System.err.println("[" + failure.code() + "] " + failure.getMessage()
                    + (failure.taskId() != null ? " (Task " + failure.taskId() + ")" : "")
                    + (failure.source() != null ? " bei " + failure.source() : ""));
            System.exit(1);
        } catch (DefinitionException failure) {
            // The three runner exceptions share `fail`, each with its own code.
            fail(failure.code(), failure);
        } catch (ParameterException failure) {
            fail(failure.code(), failure);
        } catch (ResultAccessException failure) {
            fail(failure.code(), failure);
        } catch (Exception failure) {
            // Script frames name the file the user wrote; the first one is where it failed.
            String where = Arrays.stream(failure.getStackTrace())
                    .filter(frame -> frame.getFileName() != null && frame.getFileName().endsWith(".groovy"))
                    .findFirst().map(frame -> " bei " + frame.getFileName() + ":" + frame.getLineNumber()).orElse("");
            System.err.println(failure + where);
            System.exit(1);
        }
    }

    /**
     * Prints the code and message, then exits with status 1, so it never returns normally.
     */
    private static void fail(String code, Exception failure) {
        System.err.println("[" + code + "] " + failure.getMessage());
        System.exit(1);
    }
}
