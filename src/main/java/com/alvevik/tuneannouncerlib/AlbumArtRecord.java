/*
 * Immutable value for one album-art row: the album hash, a corrected hash, an optional file URI
 * and a last-updated time in epoch milliseconds; toString leaves out the URI when it is null.
 */
package com.alvevik.tuneannouncerlib;

public class AlbumArtRecord {

    private final int albumHash;
    private final int correctedAlbumHash;
    private final String fileUri;
    private final long lastUpdated;

    /**
     * AlbumArtDatabase.getRecord builds this from the album_hash, album_hash_lfm, file_uri and
     * last_updated columns, in that order.
     */
    public AlbumArtRecord(int albumHash, int correctedAlbumHash, String fileUri, long lastUpdated) {
        this.albumHash = albumHash;
        this.correctedAlbumHash = correctedAlbumHash;
        this.fileUri = fileUri;
        this.lastUpdated = lastUpdated;
    }

    public int getAlbumHash() {
        return albumHash;
    }

    public String getFileUri() {
        return fileUri;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String toString() {
        return "ArtRecord ["
                + "albumHash=" + albumHash + ", correctedAlbumHash=" + correctedAlbumHash + ", "
                + ((fileUri != null) ? "fileUri=" + fileUri + ", " : "") + "lastUpdated="
                + lastUpdated + "]";
    }
}
