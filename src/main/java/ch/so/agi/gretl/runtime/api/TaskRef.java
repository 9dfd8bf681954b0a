package ch.so.agi.gretl.runtime.api;

/** Verweis auf einen registrierten Task. */
public record TaskRef<T>(String id) { }
