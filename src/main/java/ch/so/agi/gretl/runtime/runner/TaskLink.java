package ch.so.agi.gretl.runtime.runner;

/** Verknuepfung eines Tasks mit einem anderen Task. */
public record TaskLink(String taskId) { }
