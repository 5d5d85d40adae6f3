/*
 * Immutable pair of a search string and its replacement. It is serializable so sets of them can be
 * stored as letter strings through SerializationUtil, and it is ordered by the search string.
 */
package com.alvevik.tuneannouncer;

import java.io.Serializable;

public class Substitution
        implements Comparable<Substitution>, Serializable {

    /**
     * Fixed so that stored serialized sets keep deserializing after the class changes.
     */
    private static final long serialVersionUID = -2285557417304410798L;

    private final String replace, with;

    public Substitution(String replace, String with) {
        super();
        this.replace = replace;
        this.with = with;
    }

    public String getReplace() {
        return replace;
    }

    public String getWith() {
        return with;
    }

    @Override
    public String toString() {
        return "Substitution ["
                + (replace != null ? "replace=" + replace + ", " : "")
                + (with != null ? "with=" + with : "") + "]";
    }

    @Override
    public int compareTo(final Substitution other) {
        if (other == null)
            return -1;
        // Case-sensitive order on replace, so a TreeSet keeps only one substitution per search
        // string.
        return replace.compareTo(other.replace);
    }

}
