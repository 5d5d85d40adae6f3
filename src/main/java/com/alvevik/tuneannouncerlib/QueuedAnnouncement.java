/*
 * An announcement of title, artist and album that can wait in a delay queue until its expiry time,
 * ordered by how soon each one expires.
 */
package com.alvevik.tuneannouncerlib;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class QueuedAnnouncement implements Delayed {
	private final String title;
	private final String artist;
	private final String album;
	private boolean done;
	private long expiryTime;

	/**
	 * Null fields are stored as empty strings, so the match methods can call equals without null
	 * checks.
	 */
	public QueuedAnnouncement(String title, String artist, String album) {
		this.title = title == null ? "" : title;
		this.album = album == null ? "" : album;
		this.artist = artist == null ? "" : artist;

	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the artist
	 */
	public String getArtist() {
		return artist;
	}

	/**
	 * @return the album
	 */
	public String getAlbum() {
		return album;
	}

	/**
	 * @return the done
	 */
	public boolean isDone() {
		return done;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// expiryTime is in wall-clock milliseconds. With the expiry 3000 ms ahead,
		// getDelay(SECONDS) returns 3, and once the expiry has passed the delay is negative. The
		// no-argument constructor leaves expiryTime at 0, so such an announcement is due at once.
		long diff = expiryTime - System.currentTimeMillis();
		return unit.convert(diff, TimeUnit.MILLISECONDS);
	}

	/**
	 * Artist is ignored here; matchesArtistAlbumTitle adds it.
	 */
	public boolean matchesAlbumTitle(QueuedAnnouncement other) {
		return other != null && album.equals(other.album) && title.equals(other.title); 
	}

	public boolean matchesArtistAlbumTitle(QueuedAnnouncement other) {
		return other != null && artist.equals(other.artist) && matchesAlbumTitle(other);
	}

	/**
	 * @param expiryTime the expiryTime to set
	 */
	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	@Override
	public int compareTo(Delayed other) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}
	
	public QueuedAnnouncement() {
		this("", "", "");
	}
	/**
	 * @param done the done to set
	 */
	public void setDone(boolean done) {
		this.done = done;
	}
}
