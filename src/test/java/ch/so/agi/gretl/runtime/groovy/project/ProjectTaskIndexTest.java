/*
 * Checks that a project task index accepts a reference to a task that has not been registered yet,
 * and that after validation it resolves only known ids. Once validated, an unknown id is rejected
 * with an error that lists the ids available. The task helper declares one task in the three steps
 * the index expects.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.runner.TaskLink;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class ProjectTaskIndexTest {
    private final ProjectTaskIndex index = new ProjectTaskIndex(Locale.GERMAN);
    private final SourceLocation first = new SourceLocation("a/job.groovy", 3, 1);

    /**
     * The id is reserved at its source, its dependsOn links are recorded, and it is registered
     * under the segment after the last colon, so ":b:load" is registered as "load".
     */
    private void task(String id, SourceLocation source, String... dependsOn){
        index.ensureAvailable(id, source);
        index.rememberLinks(id, List.of(dependsOn).stream().map(TaskLink::new).toList(), List.of(), List.of());
        index.register(id.substring(id.lastIndexOf(':') + 1), new TaskRef<>(id), null, source);
    }

    @Test
    void forwardReferenceIsAllowedUntilValidationThenLookupIsStrict(){
        // Nothing is registered yet, so this shows that a forward reference already yields a ref
        // instead of failing.
        assertEquals(new TaskRef<>(":b:load"), index.require(":b:load", ":a:run"));
        task(":a:run", first, ":b:load");
        task(":b:load", new SourceLocation("b/job.groovy", 1, 1));
        index.validateReferences();
        assertEquals(List.of(":a:run", ":b:load"), index.taskIds());
        assertEquals(new TaskRef<>(":b:load"), index.require(":b:load", ":a:run"));
        // After validation, an id that was never registered fails with a code and with the ids
        // that are known.
        GroovyDslException unknown = assertThrows(GroovyDslException.class, () -> index.require(":b:nope", ":a:run"));
        assertEquals("UNKNOWN_TASK_NAME", unknown.code());
        assertEquals(List.of(":a:run", ":b:load"), unknown.available());
    }
}
