/*
 * An IOException that carries a long stream position, read through getPos, next to its message and
 * optional cause.
 */
package org.talend.transform.io.hl7v2.parser;

import java.io.IOException;

public class Hl7v2SyntaxException extends IOException {
    private static final long serialVersionUID = 1L;
    private final long _pos;

    public Hl7v2SyntaxException(String message,
            long pos, Throwable cause) {
        super(message, cause);
        _pos = pos;
    }

    public Hl7v2SyntaxException(String message, long pos) {
        super(message);
        _pos = pos;
    }
    
    public long getPos() {
        return _pos;
    }
}
