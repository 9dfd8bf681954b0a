package ch.so.agi.gretl.language;

import java.util.Set;

/** Schluesselwoerter der Job-DSL. */
public final class DslVocabulary {
    private DslVocabulary() {}

    /** Options of a task declaration, which a configuration closure may neither read nor write. */
    public static Set<String> reservedConfigurationFields(){ return Set.of("dependsOn", "after", "finalizedBy", "when"); }
}
