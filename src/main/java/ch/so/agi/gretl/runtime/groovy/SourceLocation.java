/*
 * Immutable file, line and column where 0 means unknown; the constructor rejects a blank file and
 * negative numbers, and toString prints "file:line" only when the line is positive.
 */
package ch.so.agi.gretl.runtime.groovy;

import java.io.Serializable;

/** Quelltextposition eines Job-Elements. */
public record SourceLocation(String file, int line, int column) implements Serializable {
    private static final long serialVersionUID = 1L;

    public SourceLocation(String file, int line, int column){
        if(file == null || file.isBlank()) throw new IllegalArgumentException("file must not be blank");
        if(line < 0 || column < 0) throw new IllegalArgumentException("line/column must not be negative");
        this.file = file;
        this.line = line;
        this.column = column;
    }
    @Override
    public String toString(){ return line > 0 ? file + ":" + line : file; }

}
