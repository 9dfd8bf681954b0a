/*
 * Exposes the output fields of one operation result to Groovy as read-only properties. A property
 * read is matched by name against the operation's declared outputs and answered by that field's
 * read function. Writes and method calls always fail with READ_ONLY_RESULT. Messages use the
 * view's locale, which is German unless another locale is given.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingPropertyException;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Schreibgeschuetzter Beobachter fuer ein freigegebenes Ergebnis.
 *
 * <p>Jede Leseoperation ruft genau einmal die Core-Ausgabezugriffsfunktion auf.</p>
 */
public final class ResultView<R> extends GroovyObjectSupport {
    private final OperationType<?,R> operation;
    private final R result;
    private final List<OutputField<R,?>> outputs;
    private final Locale locale;

    public ResultView(OperationType<?,R> operation, R result){
        this(operation, result, Locale.GERMAN);
    }

    public ResultView(OperationType<?,R> operation, R result, Locale locale){
        this.operation = operation;
        this.result = result;
        this.outputs = operation.outputs();
        // The output list is taken once at construction, and a null locale fails here instead of
        // at the first error.
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    @Override
    public Object getProperty(String name){
        // metaClass and class are answered directly, so Groovy's own lookups never reach the
        // output-field check.
        if("metaClass".equals(name)) return super.getMetaClass();
        if("class".equals(name)) return getClass();

        // The first output with the exact name is used; an unknown name fails with
        // UNKNOWN_OUTPUT_FIELD listing every declared output name, at "<unknown>" 0:0 because the
        // view has no script file.
        @SuppressWarnings("unchecked") OutputField<R,Object> field = (OutputField<R,Object>) outputs.stream()
                .filter(candidate -> candidate.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new GroovyDslException(
                        "UNKNOWN_OUTPUT_FIELD",
                        Messages.format(locale, "error.groovy.unknownOutputField", operation.symbol(), name),
                        null,
                        name,
                        SourceLocations.fallback(null),
                        outputs.stream().map(OutputField::name).toList(),
                        null));
        Object value = field.read().apply(result);
        // A null value is allowed only for fields marked nullable; any other null fails with
        // NULL_OUTPUT_FIELD.
        if(value == null && !field.nullable())
            throw new GroovyDslException(
                    "NULL_OUTPUT_FIELD",
                    Messages.format(locale, "error.groovy.nullOutputField", name),
                    null,
                    name,
                    SourceLocations.fallback(null),
                    List.of(),
                    null);
        return value;
    }

    @Override
    public void setProperty(String name, Object value){
        throw new GroovyDslException(
                "READ_ONLY_RESULT",
                Messages.format(locale, "error.groovy.readOnlyResult", name));
    }

    @Override
    public Object invokeMethod(String name, Object args){
        throw new GroovyDslException(
                "READ_ONLY_RESULT",
                Messages.format(locale, "error.groovy.readOnlyResultMethod", name));
    }

    @Override
    public String toString(){ return "ResultView[" + operation.symbol() + "]"; }

    private void propertyMissing(String name){ throw new MissingPropertyException(name, ResultView.class); }

}
