package ch.so.agi.gretl.runtime.groovy;

/**
 * Destination for user messages printed by Groovy scripts. Implementations
 * receive one message line per call.
 */
@FunctionalInterface
public interface UserMessageSink {

    /** Discards every message. */
    UserMessageSink NO_OP = message -> { };

    /** Publishes one message line. */
    void println(String message);
}
