/*
 * Executes a compiled bundle. `load` runs each entry script with its own `DefinitionScopeState`,
 * all built on one shared builder. A script's `apply` call comes back here and runs the next
 * precomputed edge of that script as a new model, which shares the caller's state and scope. Each
 * model's edges are consumed through an iterator, so the apply calls must come in the order the
 * resolver found the directives. When every script has run, `load` checks the defaults and project
 * references, freezes the builder, and attaches the definition to each model.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentGraphResolver;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectTaskIndex;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobDefinitionBuilder;

import groovy.lang.Binding;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Laedt die Scripts eines Buendels und fuehrt bei jedem apply das genannte Fragment aus. */
final class FragmentLoadSession {
    private final CompiledScriptBundle bundle;
    private final Path root;
    private final DefinitionEnvironment environment;
    /**
     * Compiled script class for each source id.
     */
    private final Map<String, Class<? extends GretlScript>> scripts;
    /**
     * Maps each virtual Groovy name to its real file, so models and failure messages can point to
     * the file the user wrote.
     */
    private final Map<String, Path> sourceFiles = new LinkedHashMap<>();
    /**
     * Keyed by identity, so each model finds exactly its own site.
     */
    private final Map<JobDslModel, Site> sites = new IdentityHashMap<>();
    /**
     * Set only in project mode; it stays null otherwise, and reference validation is then skipped.
     */
    private ProjectTaskIndex index;
    private List<String> defaults;
    private Map<String, SourceLocation> defaultSources;

    /** Where a model runs: its entry scope, the state it shares and the apply edges it has still to run. */
    private record Site(DefinitionScopeState state, ProjectPath scope, Iterator<FragmentGraphResolver.Edge> edges) { }

    FragmentLoadSession(CompiledScriptBundle bundle, Path root, DefinitionEnvironment environment,
                        Map<String, Class<? extends GretlScript>> scripts){
        this.bundle = bundle;
        this.root = root;
        this.environment = environment;
        this.scripts = scripts;
        for(CompiledScriptBundle.Source source : bundle.sources())
            sourceFiles.put(source.virtualName(), root.resolve(source.sourceId()));
    }

    /**
     * Runs each entry with its own scope state; the fragments run from the entries' apply calls.
     * The session detaches itself from every model once the definition is frozen.
     */
    JobDefinition load(List<String> defaults, Map<String, SourceLocation> defaultSources){
        // Kept in fields because `checkDefaults` is called back from a model during the run.
        this.defaults = defaults;
        this.defaultSources = defaultSources;
        JobDefinitionBuilder builder = new JobDefinitionBuilder(environment.jobRoot(), environment.locale());
        index = bundle.projectMode() ? new ProjectTaskIndex(environment.locale()) : null;
        // `load` expects at least one entry, since the defaults check below runs through the model
        // of the last entry.
        JobDslModel last = null;
        for(FragmentGraphResolver.Entry entry : bundle.entries()){
            ProjectPath scope = bundle.projectMode() ? ProjectPath.parseQualified(entry.scopeId()) : null;
            // Each entry gets a fresh scope state, but all entries write into the same builder.
            last = run(entry.scopeId(), entry.sourceId(), new DefinitionScopeState(builder), scope);
        }
        // Runs only after every entry and fragment has registered its tasks.
        last.checkDefaults();
        if(index != null) index.validateReferences();
        builder.defaults(defaults.toArray(String[]::new));
        builder.sourceFiles(sourceFiles);
        JobDefinition definition = builder.freeze();
        // After the freeze each model gets the definition and loses its session, so a later
        // `apply` call no longer reaches this session.
        for(JobDslModel model : sites.keySet()){
            model.attachDefinition(definition);
            model.fragments(null);
        }
        return definition;
    }

    private JobDslModel run(String scopeId, String sourceId, DefinitionScopeState state, ProjectPath scope){
        JobDslModel model = new JobDslModel(environment, state, root.resolve(sourceId), scope, index,
                bundle.virtualName(sourceId), sourceFiles);
        // Attached and recorded before the script runs, because the script's `apply` calls need
        // its site during `run`.
        model.fragments(this);
        sites.put(model, new Site(state, scope, bundle.edgesFrom(scopeId, sourceId).iterator()));
        try{
            Binding binding = GroovyJobLoader.newScriptBinding(model, environment);
            Class<? extends GretlScript> type = scripts.get(sourceId);
            GretlScript script;
            // Uses a constructor taking a `Binding` when the class has one; otherwise it uses the
            // no-argument constructor and sets the binding afterwards.
            try{
                script = type.getConstructor(Binding.class).newInstance(binding);
            } catch(NoSuchMethodException missing){
                script = type.getConstructor().newInstance();
                script.setBinding(binding);
            }
            script.run();
        } catch(Throwable failure){
            throw GroovyJobLoader.scriptFailure(failure, model, sourceFiles);
        }
        return model;
    }

    /** Runs the next edge of the model's source, which must name the same file. */
    void apply(JobDslModel model, Map<String,?> request){
        Site site = sites.get(model);
        // A model calling `apply` more often than its source has directives gets
        // `APPLY_UNEXPECTED`.
        if(!site.edges().hasNext()) throw error(model, "APPLY_UNEXPECTED");
        FragmentGraphResolver.Edge edge = site.edges().next();
        // The call's `from` is compared as a string with the directive's `from`. A directive `from
        // 'a.gretl'` met by `apply(from: 'b.gretl')`, or a call without `from` (which compares as
        // `"null"`), gives `APPLY_UNEXPECTED`.
        if(!edge.directive().from().equals(String.valueOf(request.get("from")))) throw error(model, "APPLY_UNEXPECTED");
        // The fragment runs with the caller's state and scope, so its tasks land in the same
        // builder and scope.
        run(edge.scopeId(), edge.targetId(), site.state(), site.scope());
    }

    GroovyDslException error(JobDslModel model, String code){
        // The message is looked up under `"apply." + code` and formatted with the script file.
        return new GroovyDslException(code, Messages.format(environment.locale(), "apply." + code, model.scriptFile()),
                null, null, model.currentSource(), List.of(), null);
    }

    void checkDefaults(JobDslModel model){ GroovyJobLoader.checkDefaults(defaults, model.taskNames(), defaultSources, environment); }
}
