package ch.so.agi.gretl.runtime.groovy.fragment;

import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.ClassNodeResolver;
import org.codehaus.groovy.control.CompilationUnit;

/** Bereitet die Uebersetzung eines Script-Buendels vor. */
public final class ScriptBundleCompilation {
    private ScriptBundleCompilation() { }

    /**
     * The bundle's script class names (virtual names without ".groovy") resolve only to the classes
     * of the unit itself; a same-named class or script on the job root's classpath is never used.
     */
    public static void prepare(CompilationUnit unit, Set<String> virtualNames) {
        Set<String> own = virtualNames.stream().map(name -> name.substring(0, name.length() - 7))
                .collect(Collectors.toUnmodifiableSet());
        unit.setClassNodeResolver(new ClassNodeResolver() {
            @Override
            public LookupResult findClassNode(String name, CompilationUnit compilationUnit) {
                if (!own.contains(name.substring(name.lastIndexOf('.') + 1))) return super.findClassNode(name, compilationUnit);
                ClassNode type = compilationUnit.getAST().getClass(name);
                return type == null ? null : new LookupResult(null, type);
            }
        });
    }
}
