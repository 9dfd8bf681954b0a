/*
 * Carries a project settings or structure error as a GroovyDslException with a code, a message,
 * its location and an optional cause.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.util.List;

/** Fehler in der Beschreibung oder im Aufbau eines Projekts. */
public class ProjectException extends GroovyDslException {
    private static final long serialVersionUID = 1L;

    public ProjectException(String code, String message, SourceLocation source, Throwable cause){
        super(code, message, null, null, source, List.of(), cause);
    }
}
