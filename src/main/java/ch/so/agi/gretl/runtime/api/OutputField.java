package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** Ausgabefeld eines Operationsergebnisses. */
public record OutputField<R, V>(String name, Function<R, V> read, boolean nullable) { }
