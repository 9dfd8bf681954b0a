/*
 * Collects a task's input field values from a Groovy configuration closure and turns them into a
 * request object of the operation type. The constructor seeds the value map with each field's
 * converted default. buildRequest then runs the closure through GroovyTaskAdapter with this scope,
 * and every property write passes through setProperty, which converts and stores the value. After
 * the closure has run, required fields are checked and a fresh builder receives the stored values
 * in field order. Each failure is raised as a GroovyDslException carrying the task id, the field
 * name, the list of field names and the task's source location.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;

import groovy.lang.Closure;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Closure scope that collects the input field values of a task configuration
 * through Groovy property access and builds the request from them.
 */
final class TaskConfigurationScope<C, R> extends AbstractScope {
    /**
     * Names that may be neither read nor written. They are checked before field lookup, so a
     * declared field with a reserved name is still rejected.
     */
    private static final Set<String> RESERVED = DslVocabulary.reservedConfigurationFields();
    private final OperationType<C, R> type;
    private final Closure<?> configure;
    private final List<InputField<C, ?>> fields;
    /**
     * Converted value per field name, in insertion order. A key that is present with a null value
     * counts as set for assignment but as missing for a required field.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final String taskId;
    private final Locale locale;

    TaskConfigurationScope(OperationType<C, R> type, Closure<?> configure, JobDslModel model,
                           TaskContext outer, OperationContext inner) {
        super(model, new GroovyContextFacade(model, inner, outer));
        this.type = type;
        this.configure = configure;
        fields = type.inputs();
        // Falls back to the operation type's id when the task has no id of its own; this id goes
        // into every error.
        taskId = outer.identity().taskId().orElse(type.id());
        locale = inner.locale();
        // Defaults pass through the same converter as closure assignments, so a default that fails
        // conversion aborts construction rather than the later build.
        for (InputField<C, ?> field : fields) {
            field.defaultValue().ifPresent(value -> {
                try {
                    values.put(field.name(), convert(field, value));
                } catch (RuntimeException exception) {
                    throw error("INVALID_CONFIGURATION_VALUE",
                            Messages.format(locale, "error.groovy.defaultConvert", new Object[]{field.name()}),
                            field.name(), fieldNames(), exception);
                }
            });
        }
    }

    C buildRequest() throws Exception {
        // The closure runs first so its assignments overwrite the seeded defaults before the
        // checks below.
        GroovyTaskAdapter.evaluateClosure(configure, this, facade, model, "task configuration", taskId);
        for (InputField<C, ?> field : fields) {
            // A required field fails if it was never set, or if it was set or defaulted to a value
            // that converted to null.
            if (field.required() && values.get(field.name()) == null) {
                throw error("MISSING_REQUIRED_FIELD",
                        Messages.format(locale, "error.groovy.missingRequired", new Object[]{field.name()}),
                        field.name(), fieldNames(), null);
            }
        }
        // A new builder is requested for each build, and a factory that returns null is reported
        // here with the operation symbol.
        ConfigBuilder<C> builder = type.builderFactory().get();
        if (builder == null) {
            throw error("NULL_CONFIG_BUILDER",
                    Messages.format(locale, "error.groovy.nullBuilder", new Object[]{type.symbol()}), null, fieldNames(), null);
        }
        for (InputField<C, ?> field : fields) {
            // Fields that were never set and have no default are skipped, leaving that field
            // untouched on the builder.
            if (!values.containsKey(field.name())) continue;
            try {
                // The stored value is already converted; assign only hands it to the field's
                // assign callback together with the builder.
                assign(field, builder, values.get(field.name()));
            } catch (RuntimeException exception) {
                throw error("INVALID_CONFIGURATION_VALUE",
                        Messages.format(locale, "error.groovy.assignField", new Object[]{field.name()}),
                        field.name(), fieldNames(), exception);
            }
        }
        C request = builder.build();
        if (request == null) {
            throw error("NULL_REQUEST",
                    Messages.format(locale, "error.groovy.nullRequest", new Object[]{type.symbol()}), null, fieldNames(), null);
        }
        return request;
    }

    /**
     * Read order matters: ctx, metaClass and class are answered first, then reserved names are
     * rejected, then fields, then operation symbols from the model. So a field name shadows an
     * operation symbol of the same name.
     */
    @Override public Object getProperty(String name) {
        if ("ctx".equals(name)) return facade;
        if ("metaClass".equals(name)) return super.getMetaClass();
        if ("class".equals(name)) return getClass();
        if (RESERVED.contains(name)) {
            throw error("RESERVED_CONFIGURATION_FIELD",
                    Messages.format(locale, "error.groovy.reservedRead", new Object[]{name}), name, fieldNames(), null);
        }
        // Returns the current value, which is null for an unset field without a default.
        if (field(name) != null) return values.get(name);
        Optional<OperationType<?, ?>> symbol = model.operationSymbol(name);
        if (symbol.isPresent()) return symbol.get();
        throw error("UNKNOWN_CONFIGURATION_FIELD",
                Messages.format(locale, "error.unknownConfigurationField", new Object[]{name, type.symbol()}), name,
                fieldNames(), null);
    }

    /**
     * Writes accept only declared, non-reserved fields. The value is converted before it is
     * stored, so a conversion failure leaves the previous value in place.
     */
    @Override public void setProperty(String name, Object value) {
        if (RESERVED.contains(name)) {
            throw error("RESERVED_CONFIGURATION_FIELD",
                    Messages.format(locale, "error.groovy.reservedWrite", new Object[]{name}), name, fieldNames(), null);
        }
        InputField<C, ?> field = field(name);
        if (field == null) {
            throw error("UNKNOWN_CONFIGURATION_FIELD",
                    Messages.format(locale, "error.unknownConfigurationField", new Object[]{name, type.symbol()}), name,
                    fieldNames(), null);
        }
        Object converted;
        try {
            converted = convert(field, value);
        } catch (RuntimeException exception) {
            throw error("INVALID_CONFIGURATION_VALUE",
                    Messages.format(locale, "error.groovy.invalidValue", new Object[]{name}), name, fieldNames(), exception);
        }
        values.put(name, converted);
    }

    /**
     * Calling a field like a method, e.g. name('x') instead of name = 'x', is rejected; any other
     * call falls through to the base scope.
     */
    @Override public Object invokeMethod(String name, Object args) {
        if (field(name) != null) {
            throw error("FIELD_ASSIGNMENT_REQUIRED",
                    Messages.format(locale, "error.groovy.fieldAssignment", new Object[]{name}), name, fieldNames(), null);
        }
        return super.invokeMethod(name, args);
    }

    /**
     * These delegate to the context facade so the closure can read other tasks' results and end
     * the job.
     */
    public Object result(String taskName) { return facade.result(taskName); }
    public Optional<Object> resultOptional(String taskName) { return facade.resultOptional(taskName); }
    public <T> T result(TaskRef<T> ref) { return facade.result(ref); }
    public <T> Optional<T> resultOptional(TaskRef<T> ref) { return facade.resultOptional(ref); }
    public void finishJob(String reason) { facade.finishJob(reason); }

    /**
     * Linear search by exact name; if names repeat, the first match wins.
     */
    private InputField<C, ?> field(String name) { return fields.stream().filter(f -> f.name().equals(name)).findFirst().orElse(null); }
    private List<String> fieldNames() { return fields.stream().map(InputField::name).toList(); }
    /**
     * Raw casts let a field of any value type convert an Object; the result type is not checked
     * here.
     */
    @SuppressWarnings({"unchecked", "rawtypes"}) private static Object convert(InputField<?, ?> field, Object value) {
        return ((InputField) field).convert().apply(value);
    }
    @SuppressWarnings({"unchecked", "rawtypes"}) private static void assign(InputField<?, ?> field, ConfigBuilder<?> builder, Object value) {
        ((InputField) field).assign().accept((ConfigBuilder) builder, value);
    }
    /**
     * Every error is tied to this task's id and to the source location the model records for it.
     */
    @Override protected GroovyDslException error(String code, String message, String field, List<String> available, Throwable cause) {
        return new GroovyDslException(code, message, taskId, field, model.sourceForTask(taskId), available, cause);
    }
}
