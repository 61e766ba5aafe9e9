package com.valsalia.support.sql;

/**
 * A comment syntax: the text that opens it and the text that closes it; an empty end means the
 * comment runs to the end of the line.
 */
public final class CommentMarker {

    /**
     * start must be non-empty; SqlNormalizer would match an empty start at every position.
     */
    final String start;
    final String end;

    public CommentMarker(String start, String end) {
        this.start = start;
        this.end = end;
    }
}
