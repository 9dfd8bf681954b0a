/*
 * Turns GRETL Groovy job scripts into a frozen JobDefinition by one of several paths: a single
 * script parsed from disk, a precompiled entry class, a multi-script project, or a fragment bundle
 * compiled in memory. Each path builds a Binding that exposes a JobDslModel and every registered
 * operation, runs the script so it records tasks into a JobDefinitionBuilder, then freezes that
 * builder. Single-file and project loads first ask ScriptBundleSources for a snapshot and hand off
 * to loadBundle when one is returned. Failures are reported as GroovyDslException or
 * ProjectException carrying a SourceLocation, with virtual script names translated back to real
 * files where the code does so.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentGraphResolver;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentSource;
import ch.so.agi.gretl.runtime.groovy.fragment.ScriptBundleCompilation;
import ch.so.agi.gretl.runtime.groovy.fragment.ScriptBundleSources;
import ch.so.agi.gretl.runtime.groovy.project.CompiledProjectScript;
import ch.so.agi.gretl.runtime.groovy.project.GretlProject;
import ch.so.agi.gretl.runtime.groovy.project.ProjectException;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;
import ch.so.agi.gretl.runtime.groovy.project.ProjectTaskIndex;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobDefinitionBuilder;
import ch.so.agi.gretl.runtime.runner.ParameterException;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.tools.GroovyClass;

public final class GroovyJobLoader {

  /**
   * Resolves the entry class through the loader that loaded this class, so the class must be
   * visible from that loader.
   */
  public JobDefinition loadCompiled(String entryClass, Path scriptLabel, DefinitionEnvironment environment) {
    return loadCompiled(entryClass, scriptLabel, environment, GroovyJobLoader.class.getClassLoader());
  }

  @SuppressWarnings("unchecked")
  public JobDefinition loadCompiled(String entryClass, Path scriptLabel, DefinitionEnvironment environment, ClassLoader classLoader) {
    Objects.requireNonNull(entryClass, "entryClass");
    Objects.requireNonNull(scriptLabel, "scriptLabel");
    Objects.requireNonNull(environment, "environment");
    Objects.requireNonNull(classLoader, "classLoader");
    // Only used as the label in error locations; the file itself is never read on this path.
    Path source = scriptLabel.toAbsolutePath().normalize();
    try {
      // Loads without initializing, so static initializers run only when the instance is created
      // below, after the base-class check has passed.
      Class<?> type = Class.forName(entryClass, false, classLoader);
      if (!GretlScript.class.isAssignableFrom(type)) {
        throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(environment.locale(), "error.groovy.invalidCompiledBase"), null, null, SourceLocations.fallback(source), List.of(), null);
      }
      // Each call gets a fresh builder, so nothing recorded by an earlier load can leak into this
      // definition.
      JobDslModel model = new JobDslModel(environment, new JobDefinitionBuilder(environment.jobRoot(), environment.locale()), source);
      Binding binding = newScriptBinding(model, environment);
      // Requires a no-argument constructor; the binding is attached afterwards, before run,
      // because the script reads the model and operations from it.
      GretlScript instance = ((Class<? extends GretlScript>) type).getDeclaredConstructor().newInstance();
      instance.setBinding(binding);
      instance.run();
      return instance.freeze();
    } catch (GroovyDslException exception) {
      throw exception;
    } catch (DefinitionException | ParameterException exception) {
      throw exception;
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new GroovyDslException("JOB_LOAD_FAILED", Messages.format(environment.locale(), "error.groovy.compiledLoadFailed", new Object[]{describe(throwable)}), null, null, SourceLocations.fallback(source), List.of(), throwable);
    }
  }

  public JobDefinition load(Path scriptFile, DefinitionEnvironment environment) {
    Objects.requireNonNull(scriptFile, "scriptFile");
    Objects.requireNonNull(environment, "environment");
    Path script = scriptFile.toAbsolutePath().normalize();
    try {
      // A missing path or a directory both fail here as JOB_NOT_FOUND, before any compilation
      // starts.
      if (!Files.isRegularFile(script)) {
        throw new GroovyDslException("JOB_NOT_FOUND", Messages.format(environment.locale(), "error.groovy.jobNotFound", new Object[]{script}), null, null, SourceLocations.fallback(script), List.of(), null);
      }
      // A non-null snapshot means the file belongs to a fragment bundle; it is then compiled
      // through loadBundle with no default targets and no default locations.
      ScriptBundleSources.Snapshot snapshot = ScriptBundleSources.single(script, environment.locale());
      if (snapshot != null) {
        return loadBundle(snapshot, environment, List.of(), Map.of());
      }
      JobDslModel model = new JobDslModel(environment, new JobDefinitionBuilder(environment.jobRoot(), environment.locale()), script);
      CompilerConfiguration configuration = CompilerSettings.create();
      // A new class loader per call keeps classes compiled for one load out of every other load.
      GroovyClassLoader classLoader = new GroovyClassLoader(GroovyJobLoader.class.getClassLoader(), configuration);
      Binding binding = newScriptBinding(model, environment);
      GroovyShell shell = new GroovyShell(classLoader, binding, configuration);
      // Parsing compiles the file with the configured settings; the base-class check after it
      // rejects a script whose class is not a GretlScript.
      Script scriptInstance = shell.parse(script.toFile());
      if (!(scriptInstance instanceof GretlScript gretlScript)) {
        throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(environment.locale(), "error.groovy.invalidScriptBase"), null, null, SourceLocations.fallback(script), List.of(), null);
      }
      scriptInstance.run();
      return gretlScript.freeze();
    } catch (GroovyDslException exception) {
      // A GroovyDslException without a positive line gets a location derived from this script by
      // withSource; one that already has a line is kept.
      throw withSource(exception, script);
    } catch (DefinitionException | ParameterException exception) {
      throw exception;
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      // The location is derived from the throwable against this script and its file name, so a
      // runtime failure inside the script can point at its own line.
      throw new GroovyDslException("JOB_LOAD_FAILED", Messages.format(environment.locale(), "error.groovy.loadFailed", new Object[]{describe(throwable)}), null, null, SourceLocations.from(throwable, script, script.getFileName().toString()), List.of(), throwable);
    }
  }

  public JobDefinition loadProject(GretlProject project, DefinitionEnvironment environment) {
    Objects.requireNonNull(project, "project");
    Objects.requireNonNull(environment, "environment");
    try {
      // When the project forms a fragment bundle, the environment is rebuilt with the project root
      // as job root while registry, start directory, messages and locale are kept.
      ScriptBundleSources.Snapshot snapshot = ScriptBundleSources.project(project, environment.locale());
      if (snapshot != null) {
        return loadBundle(
            snapshot,
            new DefinitionEnvironment(environment.registry(), project.root(), environment.startCwd(), environment.userMessages(), environment.locale()),
            project.defaultTargets(),
            project.defaultTargetSources());
      }
    } catch (IOException failure) {
      // Only the snapshot step is covered by this catch; an IOException from it becomes
      // JOB_LOAD_FAILED with the IO message.
      throw new GroovyDslException("JOB_LOAD_FAILED", failure.getMessage(), failure);
    }
    // Each entry's script path is made relative to the project root with backslashes turned into
    // slashes, so resolving it against the job root later gives the same file on every platform.
    List<CompiledProjectScript> scripts = project.entries().stream()
        .map(entry -> new CompiledProjectScript(
            entry.projectPath(),
            ProjectSourceNames.entryClassName(entry.projectPath()),
            project.root().relativize(entry.scriptFile()).toString().replace('\\', '/'),
            ProjectSourceNames.virtualGroovyName(entry.projectPath())))
        .toList();
    // A null compiled loader puts loadProjectScripts into source mode, where each script is read
    // from disk and parsed.
    return loadProjectScripts(
        scripts,
        project.defaultTargets(),
        new DefinitionEnvironment(environment.registry(), project.root(), environment.startCwd(), environment.userMessages(), environment.locale()),
        null,
        project.defaultTargetSources());
  }

  public JobDefinition loadCompiledProject(
      List<CompiledProjectScript> scripts,
      List<String> defaultTargets,
      DefinitionEnvironment environment,
      ClassLoader classLoader) {
    Objects.requireNonNull(classLoader, "classLoader");
    // The lists are copied so later changes by the caller cannot affect the load; no default
    // locations are passed, so an unknown default target is reported at settings.gretl 0,0.
    return loadProjectScripts(List.copyOf(scripts), List.copyOf(defaultTargets), environment, classLoader, Map.of());
  }

  @SuppressWarnings("unchecked")
  private JobDefinition loadProjectScripts(
      List<CompiledProjectScript> scripts,
      List<String> defaultTargets,
      DefinitionEnvironment environment,
      ClassLoader compiledLoader,
      Map<String, SourceLocation> defaultSources) {
    // One builder and one task index are shared by every script, so all scripts contribute tasks
    // to a single definition.
    JobDefinitionBuilder builder = new JobDefinitionBuilder(environment.jobRoot(), environment.locale());
    ProjectTaskIndex index = new ProjectTaskIndex(environment.locale());
    CompilerConfiguration configuration = CompilerSettings.create();
    // In source mode the job root is added to the classpath so scripts can resolve classes found
    // under it; in compiled mode no Groovy loader is created.
    GroovyClassLoader loader = compiledLoader == null
        ? new GroovyClassLoader(GroovyJobLoader.class.getClassLoader(), configuration)
        : null;
    if (loader != null) {
      loader.addClasspath(environment.jobRoot().toString());
    }
    // Rejects an empty list and entry classes that repeat; for example two entries with the same
    // entryClass give a distinct count of 1 against a size of 2.
    if (scripts.isEmpty() || scripts.stream().map(CompiledProjectScript::entryClass).distinct().count() != scripts.size()) {
      throw new ProjectException(
          "PROJECT_DUPLICATE_SCRIPT_CLASS",
          Messages.get(environment.locale(), "project.compiledEntries"),
          new SourceLocation(environment.jobRoot().resolve("settings.gretl").toString(), 0, 0),
          null);
    }
    Map<String, Path> originals = new LinkedHashMap<>();
    for (CompiledProjectScript entry : scripts) {
      String virtual = ProjectSourceNames.virtualGroovyName(entry.projectPath());
      // putIfAbsent returns the earlier path when two project paths map to the same virtual name;
      // the error is then located at the second entry's file.
      if (originals.putIfAbsent(virtual, environment.jobRoot().resolve(entry.relativeScriptPath())) != null) {
        throw new ProjectException(
            "PROJECT_DUPLICATE_SCRIPT_CLASS",
            Messages.format(environment.locale(), "project.classDuplicate", new Object[]{virtual}),
            new SourceLocation(environment.jobRoot().resolve(entry.relativeScriptPath()).toString(), 0, 0),
            null);
      }
    }
    // This immutable map from virtual name to real file is shared by the builder and every model
    // and is used to rewrite virtual names in failure messages.
    Map<String, Path> sourceMap = Map.copyOf(originals);
    builder.sourceFiles(sourceMap);
    List<JobDslModel> models = new ArrayList<>();
    // Scripts run one at a time in list order; each model is added to the list before its script
    // runs so it can receive the finished definition at the end.
    for (CompiledProjectScript entry : scripts) {
      String virtual = ProjectSourceNames.virtualGroovyName(entry.projectPath());
      JobDslModel model = new JobDslModel(
          environment,
          builder,
          environment.jobRoot().resolve(entry.relativeScriptPath()),
          entry.projectPath(),
          index,
          virtual,
          sourceMap);
      models.add(model);
      try {
        Binding binding = newScriptBinding(model, environment);
        Script script;
        if (compiledLoader == null) {
          GroovyShell shell = new GroovyShell(loader, binding, configuration);
          // The source is read as UTF-8 and compiled under the virtual name, so compiled classes
          // and messages carry that name until projectLoadFailure swaps it for the real path.
          script = shell.parse(
              Files.readString(environment.jobRoot().resolve(entry.relativeScriptPath()), StandardCharsets.UTF_8),
              virtual);
        } else {
          // In compiled mode the class must offer a constructor that takes the Binding, since no
          // binding is set after construction on this path.
          Class<?> type = Class.forName(entry.entryClass(), false, compiledLoader);
          if (!GretlScript.class.isAssignableFrom(type)) {
            throw new ProjectException(
                "INVALID_SCRIPT_BASE",
                Messages.get(environment.locale(), "error.groovy.invalidCompiledBase"),
                model.source(),
                null);
          }
          try {
            script = ((Class<? extends Script>) type)
                .getDeclaredConstructor(Binding.class)
                .newInstance(binding);
          } catch (InvocationTargetException failure) {
            // Unwraps the constructor failure so scriptFailure sees the exception the script
            // itself threw rather than the reflection wrapper.
            throw failure.getCause();
          }
        }
        registerScript(script, model);
      } catch (Throwable failure) {
        // Any failure from binding, parsing, construction or running is reported through
        // scriptFailure against this script's model.
        throw scriptFailure(failure, model, sourceMap);
      }
    }
    // Runs only after every script has executed, so the index holds tasks from all scripts when
    // references are checked.
    index.validateReferences();
    checkDefaults(defaultTargets, index.taskIds(), defaultSources, environment);
    builder.defaults(defaultTargets.toArray(String[]::new));
    JobDefinition definition = builder.freeze();
    // Models receive the definition only after freeze, so they never see a builder still being
    // filled.
    models.forEach(model -> model.attachDefinition(definition));
    return definition;
  }

  public JobDefinition loadBundle(
      ScriptBundleSources.Snapshot snapshot,
      DefinitionEnvironment environment,
      List<String> defaults,
      Map<String, SourceLocation> defaultSources) {
    FragmentGraphResolver.Bundle bundle = snapshot.bundle();
    CompilerConfiguration config = CompilerSettings.create();
    // The compiler loader has the snapshot root on its classpath, so classes under that root can
    // be resolved during compilation.
    GroovyClassLoader compilerLoader = new GroovyClassLoader(GroovyJobLoader.class.getClassLoader(), config);
    compilerLoader.addClasspath(snapshot.root().toString());
    CompilationUnit unit = new CompilationUnit(config, null, compilerLoader);
    Map<String, String> names = new LinkedHashMap<>();
    // Every source except the settings source is added under its virtual name; names maps each
    // virtual name back to its source id for message rewriting and module matching.
    for (FragmentSource source : bundle.sources().values()) {
      if (!source.sourceId().equals(bundle.settingsId())) {
        String name = bundle.virtualName(source.sourceId());
        names.put(name, source.sourceId());
        unit.addSource(name, source.text());
      }
    }
    ScriptBundleCompilation.prepare(unit, names.keySet());
    try {
      // Compiles only up to class generation; the bytecode stays in memory and is defined by the
      // loader below.
      unit.compile(Phases.CLASS_GENERATION);
    } catch (CompilationFailedException failure) {
      // Defaults to the first entry at 0,0; the first SyntaxErrorMessage, if any, replaces it with
      // its own source and a line and column clamped to at least 0.
      SourceLocation position = new SourceLocation(
          snapshot.root().resolve(bundle.entries().getFirst().sourceId()).toString(),
          0,
          0);
      if (unit.getErrorCollector().getErrors() != null) {
        for (Object item : unit.getErrorCollector().getErrors()) {
          if (item instanceof SyntaxErrorMessage syntax) {
            String id = names.getOrDefault(
                syntax.getCause().getSourceLocator(),
                bundle.entries().getFirst().sourceId());
            position = new SourceLocation(
                snapshot.root().resolve(id).toString(),
                Math.max(0, syntax.getCause().getStartLine()),
                Math.max(0, syntax.getCause().getStartColumn()));
            break;
          }
        }
      }
      String message = failure.getMessage();
      // Replaces each virtual name in the compiler message with its source id, so the user sees
      // the names they wrote rather than generated ones.
      for (Map.Entry<String, String> e : names.entrySet()) {
        message = message.replace(e.getKey(), e.getValue());
      }
      throw new GroovyDslException("JOB_LOAD_FAILED", message, null, null, position, List.of(), failure);
    }
    // Holds bytecode for every generated class, including helper classes beside the scripts, keyed
    // by binary class name.
    Map<String, byte[]> bytes = new LinkedHashMap<>();
    for (GroovyClass compiled : unit.getClasses()) {
      bytes.put(compiled.getName(), compiled.getBytes());
    }
    // Defines the freshly compiled classes itself and delegates everything else to the compiler loader.
    ClassLoader loader = new ClassLoader(compilerLoader) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names not compiled here go to the parent loader first; compiled names are defined by
        // this loader so the bundle's classes come from these bytes.
        if (!bytes.containsKey(name)) {
          return super.loadClass(name, resolve);
        }
        // The per-name lock together with findLoadedClass ensures each class is defined only once,
        // since defining the same name twice would throw a LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> type = findLoadedClass(name);
          if (type == null) {
            type = findClass(name);
          }
          if (resolve) {
            resolveClass(type);
          }
          return type;
        }
      }

      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] data = bytes.get(name);
        if (data == null) {
          throw new ClassNotFoundException(name);
        }
        return defineClass(name, data, 0, data.length);
      }
    };
    Map<String, Class<? extends GretlScript>> scripts = new LinkedHashMap<>();
    try {
      // Only script classes are collected; each is keyed by the source id of the module it came
      // from, and a module with an unknown name fails as APPLY_CONTEXT.
      for (ModuleNode module : unit.getAST().getModules()) {
        for (ClassNode type : module.getClasses()) {
          if (type.isScript()) {
            String id = names.get(module.getContext().getName());
            if (id == null) {
              throw new GroovyDslException("APPLY_CONTEXT", "Unexpected script source: " + module.getContext().getName());
            }
            Class<?> compiled = Class.forName(type.getName(), false, loader);
            if (!GretlScript.class.isAssignableFrom(compiled)) {
              throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(environment.locale(), "error.groovy.invalidScriptBase"));
            }
            @SuppressWarnings("unchecked")
            Class<? extends GretlScript> scriptClass = (Class<? extends GretlScript>) compiled;
            scripts.put(id, scriptClass);
          }
        }
      }
    } catch (ClassNotFoundException failure) {
      throw new GroovyDslException("JOB_LOAD_FAILED", failure.getMessage(), failure);
    }
    // Every non-settings source must yield one script class; a source with no script class leaves
    // scripts smaller than names and fails here.
    if (scripts.size() != names.size()) {
      throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(environment.locale(), "error.groovy.invalidScriptBase"));
    }
    // The metadata records source id to class name, the form loadCompiledBundle later takes to
    // rerun the bundle without compiling.
    CompiledScriptBundle metadata = CompiledScriptBundle.from(
        bundle,
        scripts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getName())));
    return new FragmentLoadSession(metadata, snapshot.root(), environment, scripts).load(defaults, defaultSources);
  }

  public JobDefinition loadCompiledBundle(
      CompiledScriptBundle bundle,
      List<String> defaults,
      DefinitionEnvironment environment,
      ClassLoader loader) {
    Map<String, Class<? extends GretlScript>> scripts = new LinkedHashMap<>();
    try {
      for (CompiledScriptBundle.Source source : bundle.sources()) {
        Class<?> type = Class.forName(source.className(), false, loader);
        // Each class must be a public, non-abstract GretlScript so it can be instantiated later.
        if (!GretlScript.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()) || !Modifier.isPublic(type.getModifiers())) {
          throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(environment.locale(), "error.groovy.invalidScriptBase"));
        }
        try {
          // A constructor taking a Binding is preferred; failing that, a public no-argument one is
          // required, and its absence throws a ReflectiveOperationException reported as
          // JOB_LOAD_FAILED.
          type.getConstructor(Binding.class);
        } catch (NoSuchMethodException missing) {
          type.getConstructor();
        }
        scripts.put(source.sourceId(), type.asSubclass(GretlScript.class));
      }
    } catch (ReflectiveOperationException failure) {
      throw new GroovyDslException("JOB_LOAD_FAILED", failure.getMessage(), failure);
    }
    // Uses the job root as bundle root and no default locations, so an unknown default is reported
    // without a recorded position.
    return new FragmentLoadSession(bundle, environment.jobRoot(), environment, scripts).load(defaults, Map.of());
  }

  static Binding newScriptBinding(JobDslModel model, DefinitionEnvironment environment) {
    Binding binding = new Binding();
    // Operations are set after the model, so an operation whose symbol equals BINDING_NAME would
    // replace the model in the binding.
    binding.setVariable(JobDslModel.BINDING_NAME, model);
    for (OperationType<?, ?> operation : environment.registry().all()) {
      binding.setVariable(operation.symbol(), operation);
    }
    return binding;
  }

  /**
   * Runs one already parsed and instantiated project script.
   */
  void registerScript(Script script, JobDslModel model) {
    // Shell parsing can produce a plain Script, so the base class is checked here before running.
    if (!(script instanceof GretlScript)) {
      throw new GroovyDslException("INVALID_SCRIPT_BASE", Messages.get(model.environment().locale(), "error.groovy.invalidScriptBase"), null, null, model.source(), List.of(), null);
    }
    script.run();
  }

  /**
   * Reports a failure of one script against that script's model.
   */
  static RuntimeException scriptFailure(Throwable failure, JobDslModel model, Map<String, Path> sourceMap) {
    if (failure instanceof GroovyDslException dsl) {
      // A DSL failure that already has a positive line is returned as is; one without gets this
      // script's location through projectLoadFailure.
      return dsl.source() != null && dsl.source().line() > 0 ? dsl : projectLoadFailure(dsl.code(), dsl, model, sourceMap);
    }
    if (failure instanceof DefinitionException definition) {
      return projectLoadFailure(definition.code(), definition, model, sourceMap);
    }
    if (failure instanceof ParameterException parameter) {
      return projectLoadFailure(parameter.code(), parameter, model, sourceMap);
    }
    // Errors are remapped against the model and then thrown, not returned, so they are never
    // wrapped.
    if (failure instanceof Error error) {
      model.remap(error);
      throw error;
    }
    // Any other failure is wrapped as JOB_LOAD_FAILED located by the model.
    return projectLoadFailure("JOB_LOAD_FAILED", failure, model, sourceMap);
  }

  /**
   * Each default target must be a known task id. Its location comes from defaultSources, or from
   * settings.gretl at 0,0.
   */
  static void checkDefaults(List<String> defaultTargets, List<String> taskIds, Map<String, SourceLocation> defaultSources, DefinitionEnvironment environment) {
    for (String target : defaultTargets) {
      // The first unknown target stops the check; a target without a recorded location falls back
      // to settings.gretl at 0,0.
      if (!taskIds.contains(target)) {
        throw new ProjectException(
            "UNKNOWN_DEFAULT_TARGET",
            Messages.format(environment.locale(), "project.defaultUnknown", new Object[]{target}),
            defaultSources.getOrDefault(target, new SourceLocation(environment.jobRoot().resolve("settings.gretl").toString(), 0, 0)),
            null);
      }
    }
  }

  private static GroovyDslException projectLoadFailure(
      String code,
      Throwable failure,
      JobDslModel model,
      Map<String, Path> originals) {
    SourceLocation source = model.failureSource(failure);
    String message = describe(failure);
    // The full virtual name is replaced before the name without ".groovy"; in the other order
    // "a.groovy" would become the path followed by a stray ".groovy".
    for (Map.Entry<String, Path> entry : originals.entrySet()) {
      message = message.replace(entry.getKey(), entry.getValue().toString())
          .replace(entry.getKey().replace(".groovy", ""), entry.getValue().toString());
    }
    model.remap(failure);
    // The message is prefixed with the location and code, so it reads on its own without the
    // structured fields.
    return new GroovyDslException(code, source + " [" + code + "] " + message, null, null, source, List.of(), failure);
  }

  private static GroovyDslException withSource(GroovyDslException exception, Path script) {
    // Keeps an exception that already has a positive line; otherwise wraps it with a location
    // derived from this script, keeping code, task, field and available values.
    if (exception.source() != null && exception.source().line() > 0) {
      return exception;
    }
    return new GroovyDslException(
        exception.code(),
        exception.getMessage(),
        exception.taskId(),
        exception.fieldName(),
        SourceLocations.from(exception, script),
        exception.available(),
        exception);
  }

  private static String describe(Throwable throwable) {
    // IOException messages are used as they are, even when null; other throwables fall back to
    // their class name when the message is null or blank.
    if (throwable instanceof IOException) {
      return throwable.getMessage();
    }
    String message = throwable.getMessage();
    return message == null || message.isBlank() ? throwable.getClass().getName() : message;
  }
}
