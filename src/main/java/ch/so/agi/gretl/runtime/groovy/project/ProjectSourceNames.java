package ch.so.agi.gretl.runtime.groovy.project;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Virtuelle Quell- und Klassennamen der Projekt-Scripts. */
public final class ProjectSourceNames {
    private ProjectSourceNames() {}

    /** The segments keep the name readable; the hash of the canonical path keeps it unique ("a-b" and "a_b" differ). */
    public static String virtualGroovyName(ProjectPath path){
        StringBuilder name = new StringBuilder("project");
        path.segments().forEach(segment -> name.append('_').append(segment.replace('-', '_')));
        try{
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(path.canonical().getBytes(StandardCharsets.UTF_8));
            return name.append('_').append(HexFormat.of().formatHex(hash, 0, 8)).append(".groovy").toString();
        } catch(NoSuchAlgorithmException missing){
            throw new IllegalStateException(missing);
        }
    }

    /** GroovyShell names the script class after the virtual file name without its extension. */
    public static String entryClassName(ProjectPath path){
        String name = virtualGroovyName(path);
        return name.substring(0, name.length() - ".groovy".length());
    }
}
