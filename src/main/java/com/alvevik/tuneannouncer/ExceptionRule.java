/*
 * Immutable value holding a text string, an id and five boolean flags exposed through getters.
 * Identity rests on the id alone, since equals and hashCode read only id. compareTo orders by text
 * ignoring case, so sorting and equality use different keys.
 */
package com.alvevik.tuneannouncer;

import java.io.Serializable;

public class ExceptionRule
        implements Comparable<ExceptionRule>, Serializable {

    /**
     * Identity key and the only field that equals and hashCode consult.
     */
    private final long id;
    private final boolean inAlbum;
    private final boolean inArtist;
    private final boolean inTrack;
    private final boolean noAnnouncement;
    private final boolean noToast;

    private final String text;

    /**
     * Passes its flags through in the same order as the id-taking constructor, so only the source
     * of the id differs.
     */
    public ExceptionRule(final String text,
                         final boolean inArtist, final boolean inAlbum,
                         final boolean inTrack, final boolean noAnnouncement,
                         final boolean noToast) {
        // The id is the creation time in milliseconds, so two rules made in the same millisecond
        // are equal.
        this(System.currentTimeMillis(), text, inArtist, inAlbum, inTrack, noAnnouncement,
                noToast);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ExceptionRule other = (ExceptionRule) obj;
        // Text and flags are ignored here: two rules with the same id but different text are
        // equal.
        if (id != other.id)
            return false;
        return true;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal string of id, e.g. id 42 hashes as "42".hashCode(); this agrees with
        // equals because both depend on id only.
        return String.valueOf(id).hashCode();
    }

    public boolean isInAlbum() {
        return inAlbum;
    }

    public boolean isInArtist() {
        return inArtist;
    }

    public boolean isInTrack() {
        return inTrack;
    }

    public boolean isNoAnnouncement() {
        return noAnnouncement;
    }

    public boolean isNoToast() {
        return noToast;
    }

    /**
     * Stores values as given; compareTo calls text.compareToIgnoreCase, so rules that will be
     * sorted need non-null text.
     */
    public ExceptionRule(final long id, final String text,
                         final boolean inArtist, final boolean inAlbum,
                         final boolean inTrack, final boolean noAnnouncement,
                         final boolean noToast) {
        this.id = id;
        this.inAlbum = inAlbum;
        this.inArtist = inArtist;
        this.inTrack = inTrack;
        this.noAnnouncement = noAnnouncement;
        this.noToast = noToast;
        this.text = text;

    }

    @Override
    public int compareTo(ExceptionRule other) {
        // Case-insensitive text order: "abba" and "ABBA" compare as 0 even with different ids, so
        // a TreeSet of rules would keep only one of them.
        return text.compareToIgnoreCase(other.text);
    }

}
