// Stand-in for com.google.common.base.Joiner (appendTo only).
package app.text;

import java.util.Iterator;
import java.util.Objects;

public final class Joiner {
    private final String separator;

    /**
     * The int argument is ignored here; Guava's Joiner.on takes only the separator.
     */
    public Joiner(String separator, int unused) {
        this.separator = separator;
    }

    public StringBuilder appendTo(StringBuilder builder, Iterator<?> parts) {
        if (parts.hasNext()) {
            builder.append(Objects.requireNonNull(parts.next()).toString());
            while (parts.hasNext()) {
                builder.append(separator);
                builder.append(Objects.requireNonNull(parts.next()).toString());
            }
        }
        return builder;
    }
}
