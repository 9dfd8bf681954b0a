package ch.so.agi.gretl.runtime.groovy.project;

/** Vorkompiliertes Script eines Teilprojekts mit seinem Pfad relativ zur Projektwurzel. */
public record CompiledProjectScript(ProjectPath projectPath, String entryClass, String relativeScriptPath, String virtualName) { }
