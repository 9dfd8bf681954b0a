package ch.so.agi.gretl.runtime.groovy;

import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

/** Ermittelt Quelltextpositionen aus Stacktraces und bildet Stackframes auf Originaldateien ab. */
public final class SourceLocations {
    private SourceLocations() {}

    /**
     * Reads the current thread's stack, so the result is the innermost script frame that is
     * running at this moment.
     */
    public static SourceLocation current(Path scriptFile){ return from(Thread.currentThread().getStackTrace(), scriptFile); }

    public static SourceLocation from(Throwable throwable, Path scriptFile){
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set stops the walk when a cause chain loops back.
        for(Throwable current = throwable; current != null && seen.add(current); current = current.getCause()){
            SourceLocation found = from(current.getStackTrace(), scriptFile);
            if(found.line() > 0) return found;
        }
        return fallback(scriptFile);
    }

    public static SourceLocation fallback(Path scriptFile){
        // Only the bare file name is kept; a null path or one without a name becomes "<unknown>".
        String fileName = scriptFile != null && scriptFile.getFileName() != null
                ? scriptFile.getFileName().toString() : "<unknown>";
        return new SourceLocation(fileName, 0, 0);
    }

    public static SourceLocation current(Path original, String virtualName){
        if(virtualName == null) return current(original);
        return projectFrame(Thread.currentThread().getStackTrace(), original, virtualName);
    }

    public static SourceLocation from(Throwable throwable, Path original, String virtualName){
        if(virtualName == null) return from(throwable, original);
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for(Throwable current = throwable; current != null && seen.add(current); current = current.getCause()){
            // The first syntax error supplies its start line and column, clamped to at least 0
            // because SourceLocation rejects negative values.
            if(current instanceof MultipleCompilationErrorsException compiled && compiled.getErrorCollector().getErrors() != null){
                for(Object item : compiled.getErrorCollector().getErrors()){
                    if(item instanceof SyntaxErrorMessage syntax)
                        return new SourceLocation(original.toString(), Math.max(0, syntax.getCause().getStartLine()), Math.max(0, syntax.getCause().getStartColumn()));
                }
            }
            SourceLocation location = projectFrame(current.getStackTrace(), original, virtualName);
            if(location.line() > 0) return location;
        }
        // Unlike fallback, the full original path is kept.
        return new SourceLocation(original.toString(), 0, 0);
    }

    private static SourceLocation projectFrame(StackTraceElement[] elements, Path original, String virtualName){
        for(StackTraceElement element : elements) {
            // A frame matches by the virtual name or by the original's full path string; the
            // column is always 0 because stack frames carry none.
            boolean matches = virtualName.equals(element.getFileName()) || original.toString().equals(element.getFileName());
            if(matches && element.getLineNumber() > 0) return new SourceLocation(original.toString(), element.getLineNumber(), 0);
        }
        return new SourceLocation(original.toString(), 0, 0);
    }

    public static void remap(Throwable throwable, Map<String,Path> mappings){
        // VM errors and ThreadDeath are left untouched.
        if(throwable instanceof VirtualMachineError || throwable instanceof ThreadDeath) return;
        remap(throwable, mappings, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
    }

    private static void remap(Throwable current, Map<String,Path> mappings, Set<Throwable> seen, int depth){
        // The walk covers nesting depths 0 through 16 through causes and suppressed exceptions,
        // and the seen set guards against cycles.
        if(current == null || depth > 16 || current instanceof VirtualMachineError
                || current instanceof ThreadDeath || !seen.add(current)) return;

        StackTraceElement[] elements = current.getStackTrace();
        // Only the first 64 frames of each throwable are rewritten.
        for(int index = 0; index < Math.min(elements.length, 64); ++index){
            StackTraceElement element = elements[index];
            // A frame whose file name is a key in the mapping gets the mapped path; class, method,
            // line and module data are kept.
            Path original = element.getFileName() == null ? null : mappings.get(element.getFileName());
            if(original != null)
                elements[index] = new StackTraceElement(element.getClassLoaderName(), element.getModuleName(),
                        element.getModuleVersion(), element.getClassName(), element.getMethodName(),
                        original.toString(), element.getLineNumber());
        }
        // getStackTrace returns a copy, so the edited array has to be set back.
        current.setStackTrace(elements);

        remap(current.getCause(), mappings, seen, depth + 1);
        Throwable[] suppressed = current.getSuppressed();
        // Only the first 8 suppressed exceptions are followed.
        for(int index = 0; index < Math.min(suppressed.length, 8); ++index)
            remap(suppressed[index], mappings, seen, depth + 1);
    }

    private static SourceLocation from(StackTraceElement[] elements, Path scriptFile){
        if(scriptFile == null) return new SourceLocation("<unknown>", 0, 0);
        String scriptName = scriptFile.getFileName().toString();
        for(StackTraceElement element : elements) { if(scriptName.equals(element.getFileName()) && element.getLineNumber() > 0) return new SourceLocation(scriptName, element.getLineNumber(), 0);}
        return fallback(scriptFile);
    }

}
