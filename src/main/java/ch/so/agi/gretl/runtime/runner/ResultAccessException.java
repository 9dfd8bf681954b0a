/*
 * Unchecked exception for a failed read of a task result; it carries a machine-readable code next
 * to the message.
 */
package ch.so.agi.gretl.runtime.runner;

/** Fehler beim Lesen eines Task-Ergebnisses. */
public class ResultAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public ResultAccessException(String code, String message){
        super(message);
        this.code = code;
    }

    public String code(){ return code; }
}
