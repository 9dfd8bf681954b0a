/*
 * Signals an error in a job definition, with a code beside its localized message.
 */
package ch.so.agi.gretl.runtime.runner;

/** Fehler in einer Jobdefinition. */
public class DefinitionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public DefinitionException(String code, String message){
        super(message);
        this.code = code;
    }

    public String code(){ return code; }
}
