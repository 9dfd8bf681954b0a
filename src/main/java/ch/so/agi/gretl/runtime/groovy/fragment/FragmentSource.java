package ch.so.agi.gretl.runtime.groovy.fragment;

/** Quelltext eines Scripts oder Fragments unter seiner Quell-ID. */
public record FragmentSource(String sourceId, String text) { }
