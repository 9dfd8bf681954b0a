/*
 * Signals a problem with one parameter, carrying a code such as MISSING_PARAMETER or
 * UNKNOWN_PARAMETER and the parameter's name beside its message.
 */
package ch.so.agi.gretl.runtime.runner;

/** Fehler bei der Deklaration oder Belegung eines Parameters. */
public class ParameterException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String parameter;

    public ParameterException(String code, String parameter, String message){
        super(message);
        this.code = code;
        this.parameter = parameter;
    }

    public String code(){ return code; }
    public String parameter(){ return parameter; }
}
