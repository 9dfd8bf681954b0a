package ch.so.agi.gretl.runtime.groovy;

import org.codehaus.groovy.control.CompilerConfiguration;

/** Compiler-Einstellungen fuer Job-Scripts. */
public final class CompilerSettings {
    private CompilerSettings() {}

    /** A fresh configuration each call, so a caller may change it without affecting others. */
    public static CompilerConfiguration create(){
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setScriptBaseClass(GretlScript.class.getName());
        configuration.setSourceEncoding("UTF-8");
        return configuration;
    }
}
