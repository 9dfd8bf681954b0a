package ch.so.agi.gretl.runtime.api;

import java.util.Locale;

/** Umgebung einer laufenden Operation. */
public interface OperationContext {
    Locale locale();
}
