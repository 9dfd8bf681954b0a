package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.OperationRegistry;

import java.nio.file.Path;
import java.util.Locale;

/** Umgebung, in der ein Job-Script seine Definition aufbaut. */
public record DefinitionEnvironment(OperationRegistry registry, Path jobRoot, Path startCwd,
                                    UserMessageSink userMessages, Locale locale) { }
