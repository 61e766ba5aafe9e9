package com.valsalia.support.sql;

/**
 * Turns SQL text into one executable statement: removes comments and statement delimiters outside
 * quoted text, then trims it.
 */
public final class SqlNormalizer {

    private final String delimiter;
    private final CommentMarker[] markers;

    public SqlNormalizer(String delimiter, CommentMarker[] markers) {
        this.delimiter = delimiter;
        this.markers = markers;
    }

    /**
     * Returns the SQL without comments and delimiters, trimmed; quoted text is kept as written.
     */
    public String normalize(String sql) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        scan:
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                // An unclosed quote keeps the rest of the text as written. Doubled quotes such as
                // 'it''s' survive as two adjacent quoted runs.
                int close = sql.indexOf(c, i + 1);
                close = close < 0 ? sql.length() : close + 1;
                out.append(sql, i, close);
                i = close;
                continue;
            }
            // Markers are tried in array order after quotes, so a comment opener inside quotes is
            // kept.
            for (CommentMarker m : markers) {
                if (sql.startsWith(m.start, i)) {
                    String end = m.end.length() > 0 ? m.end : "\n";
                    int close = sql.indexOf(end, i + m.start.length());
                    // A line comment stops before its newline, so the newline is copied next.
                    i = close < 0 ? sql.length() : close + (m.end.length() > 0 ? end.length() : 0);
                    out.append(' ');
                    continue scan;
                }
            }
            // Delimiters are dropped anywhere outside quotes, not only at the end.
            if (sql.startsWith(delimiter, i)) {
                i += delimiter.length();
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString().trim();
    }
}
