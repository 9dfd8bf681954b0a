package ch.so.agi.gretl.runtime.api;

/** Baut die Anfrage einer Operation. */
@FunctionalInterface
public interface ConfigBuilder<C> {
    C build();
}
