package dev.torrivan.w.kernel.config;

/**
 * A problem with a config file, located by file and, when known, line and column.
 */
public record Problem(Severity severity, String file, int line, int column,
                      String path, String message, String hint) {

    public enum Severity {ERROR, WARNING}

    public boolean isError() {
        return severity == Severity.ERROR;
    }

    /** {@code file:line:column: severity: path message (hint)}, with the optional parts left out when absent. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(file);
        // A line of 0 or less means the position is unknown, so the column is left out as well.
        if (line > 0) {
            b.append(':').append(line).append(':').append(column);
        }
        b.append(": ").append(isError() ? "error" : "warning").append(": ");
        // path and hint must not be null. An empty string means the part is absent.
        if (!path.isEmpty()) {
            b.append(path).append(' ');
        }
        b.append(message);
        if (!hint.isEmpty()) {
            b.append(" (").append(hint).append(')');
        }
        return b.toString();
    }
}
