/*
 * State shared by the `JobDslModel` of an entry script and the model of each fragment it applies.
 * The shared parts are one `JobDefinitionBuilder` and, in insertion order, the task references and
 * task operations recorded by string key.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.runner.JobDefinitionBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/** Gemeinsamer Zustand der Modelle eines Haupt-Scripts und seiner Fragmente. */
final class DefinitionScopeState {
    final JobDefinitionBuilder builder;
    final Map<String, TaskRef<?>> taskRefs = new LinkedHashMap<>();
    final Map<String, OperationType<?,?>> taskOperations = new LinkedHashMap<>();

    DefinitionScopeState(JobDefinitionBuilder builder){ this.builder = builder; }
}
