package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Liefert die Meldungstexte aus dem Meldungs-Bundle. */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";
    private Messages() {}

    /** The base bundle is German; without a bundle for the locale, the JVM default is not consulted. */
    public static String get(Locale locale, String key){
        return ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    }

    public static String format(Locale locale, String key, Object... args){
        return new MessageFormat(get(locale, key), locale).format(args);
    }

    /** Language of the base bundle. */
    public static Locale sourceLocale(){ return Locale.GERMAN; }
}
