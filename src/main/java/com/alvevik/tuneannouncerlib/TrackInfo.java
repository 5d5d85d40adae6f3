/*
 * Works out a track's artist and title from a player intent. When the intent carries a long id,
 * the track is looked up in the media store; otherwise the intent's artist and track extras are
 * used. Missing names become "unknown". Equality, hashing and the text form use the id, artist and
 * title.
 */
package com.alvevik.tuneannouncerlib;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.NoSuchElementException;

public class TrackInfo {
	private long trackId = -1;
	private String artist;
	private String title;
	private String album;
    private boolean identified = false;

	public TrackInfo(Intent intent, Context context) {
		Log.i("TuneAnnouncer", "Looking up track for: " + intent);

		// An id given as anything other than a Long, such as an Integer, is ignored and trackId
		// stays -1.
		if (intent.hasExtra("id") && intent.getExtras().get("id") instanceof Long) {
			trackId = intent.getLongExtra("id", -1);
		}

		if (trackId != -1) {
            // Look the track up in the media store by its id
			String[] proj = { MediaStore.Audio.Media.ARTIST,
					          MediaStore.Audio.Media.TITLE };

			Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId), proj, null, null, null);

			// A query that returns no cursor at all is thrown as NoSuchElementException instead of
			// falling back to the extras.
			if (cursor == null) {
				throw new NoSuchElementException();
			}

			try {
				if (cursor.moveToFirst()) {
					artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				} else {
					// There is no row for this id, so the extras are used, and here they may also
					// fill album.
					if (intent.hasExtra("artist")) {
						artist = intent.getStringExtra("artist");
					}

					if (intent.hasExtra("track")) {
						title = intent.getStringExtra("track");
					}

					if (intent.hasExtra("album")) {
						album = intent.getStringExtra("album");
					}
				}

				// A name from either source that is null, empty or "<unknown>" is stored as
				// "unknown".
				if (artist == null || artist.length() == 0 || artist.equals("<unknown>")) {
					artist = "unknown";
				}

                if (title == null || title.length() == 0 || title.equals("<unknown>")) {
                    title = "unknown";
                }
			} finally {
				cursor.close();
			}
		} else {
		    // No id, so take the details from the intent extras
			artist = intent.getStringExtra("artist");
			if (artist == null || artist.length() == 0) {
				artist = "unknown";
			}

			title = intent.getStringExtra("track");
			if (title == null || title.length() == 0) {
				title = "unknown";
			}

			// identified is set only on this path; a track looked up by id keeps it false.
			if (!title.equals("unknown") && !artist.equals("unknown")) {
			    identified = true;
            }
		}
	}

    public boolean isIdentified() {
        return identified;
    }

    public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

        TrackInfo trackInfo = (TrackInfo) o;

		// Ids are compared as well, so a track with an id never equals one without.
		if (trackId != trackInfo.trackId)
			return false;
		if (!artist.equals(trackInfo.artist))
			return false;
		return title.equals(trackInfo.title);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int. For -1 the high and low halves cancel to 0.
		int result = (int) (trackId ^ (trackId >>> 32));
		result = 31 * result + artist.hashCode();
		result = 31 * result + title.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Gives "(42) Artist - Title" for id 42, or just "Artist - Title" without an id.
		return (trackId == -1 ? "" : "(" + trackId + ") ") +
				artist + " - " + title;
	}
}
