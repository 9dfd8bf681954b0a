/*
 * Failure in a job script or its closures. Besides the message it carries a code, plus optional
 * context: the task id, the field name, the source location, and the list of names that would have
 * been accepted. The two short constructors leave that context null and the list empty.
 */
package ch.so.agi.gretl.runtime.groovy;

import java.util.List;

/** Fehler in einem Job-Script oder beim Ausfuehren seiner Closures. */
public class GroovyDslException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String taskId;
    private final String fieldName;
    private final SourceLocation source;
    private final List<String> available;

    /** taskId, fieldName, source and cause may be null; available lists the names that would have been valid. */
    public GroovyDslException(String code, String message, String taskId, String fieldName, SourceLocation source,
                              List<String> available, Throwable cause){
        super(message, cause);
        this.code = code;
        this.taskId = taskId;
        this.fieldName = fieldName;
        this.source = source;
        // A null list becomes empty; otherwise the list is copied, so the exception never shares
        // the caller's list.
        this.available = available == null ? List.of() : List.copyOf(available);
    }

    public GroovyDslException(String code, String message){ this(code, message, null, null, null, List.of(), null); }

    public GroovyDslException(String code, String message, Throwable cause){ this(code, message, null, null, null, List.of(), cause); }

    public String code(){ return code; }
    public String taskId(){ return taskId; }
    public String fieldName(){ return fieldName; }
    public SourceLocation source(){ return source; }
    public List<String> available(){ return available; }
}
