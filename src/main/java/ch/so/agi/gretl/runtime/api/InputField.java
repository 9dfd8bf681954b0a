package ch.so.agi.gretl.runtime.api;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** Eingabefeld einer Operation. */
public record InputField<C, V>(String name, boolean required, Optional<?> defaultValue,
                               Function<Object, V> convert, BiConsumer<ConfigBuilder<C>, V> assign) { }
