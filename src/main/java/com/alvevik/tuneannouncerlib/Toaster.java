/*
 * Carries one announcement's track, artist, album and art details as a Parcelable, and the toast
 * service updates it in place as album and art are resolved. Getters replace null text with
 * unknown, and getArtHash yields the key for the album-art record.
 */
package com.alvevik.tuneannouncerlib;

import android.os.Parcel;
import android.os.Parcelable;

public class Toaster implements Parcelable {
	private final String track;
	private final String artist;
	private String album;
	/**
	 * These boxed flags are unboxed by the getters; both constructors set them.
	 */
	private final Boolean noArt;
	private final Boolean showAd;
	private String artPath;
	private LookupSource artSource = LookupSource.STANDARD;
		
	/**
	 * Copies title, album and artist from the announcement; artSource starts as STANDARD until the
	 * service marks the art as EXTERNAL.
	 */
	public Toaster(QueuedAnnouncement announcement, String artPath, boolean noArt, final boolean showAd) {
		this.track = announcement.getTitle();
		this.album = announcement.getAlbum();
		this.artist = announcement.getArtist();
		this.artPath = artPath;
		this.noArt = noArt;
		this.showAd = showAd;
	}

	public String getArtist() {		
		return this.artist == null ? "unknown" : this.artist;
	}

	public String getTrack() {
		return this.track == null ? "unknown" : this.track;
	}

	public String getAlbum() {
		return this.album == null ? "unknown" : this.album;
	}
	
	public String getArtPath() { 
		return this.artPath;
	}

	public boolean isNoArt() {
		return this.noArt;
	}
	
	public LookupSource getArtSource() {
		return this.artSource;
	}
	
	public void setAlbum(final String album) {
		this.album = album;
	}
	
	public void setArtPath(final String artPath) {
		this.artPath = artPath;
	}
	
	public void setArtSource(final LookupSource source) {
		this.artSource = source;
	}
	
	/**
	 * Uses album plus artist when both are known, otherwise artist plus track, otherwise -1; null
	 * or unknown, in any letter case, counts as missing. Example: album null, artist A and track T
	 * give the hashCode of AT. Raw fields are read, so after a parcel round trip a null has become
	 * unknown and is still treated as missing.
	 */
	public int getArtHash() {
		return 
			(album != null && !"unknown".equalsIgnoreCase(album) && artist != null && !"unknown".equalsIgnoreCase(artist)) ? (album+artist).hashCode() 
			: (artist != null && !"unknown".equalsIgnoreCase(artist) && track != null && !"unknown".equalsIgnoreCase(track) ? (artist+track).hashCode() : -1);
	}
		
	public boolean isShowAd() {
		return showAd;
	}

	/* Parcelable support so the Toaster can be passed in an Intent */
	public static final Parcelable.Creator<Toaster> CREATOR = new Parcelable.Creator<Toaster>() {
		@Override
		public Toaster createFromParcel(Parcel parcel) {
			return new Toaster(parcel);
		}

		@Override
		public Toaster[] newArray(int length) {
			return new Toaster[length];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes seven strings in a fixed order that the Parcel constructor reads back by index; the
	 * getters turn null text into unknown, while artPath may be written as null.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		final String[] data = new String[7];
		data[0] = this.getArtist();
		data[1] = this.getTrack();
		data[2] = this.getAlbum();
		data[3] = this.artPath;
		data[4] = String.valueOf(this.noArt);
		data[5] = this.artSource.name();
		data[6] = String.valueOf(showAd);
		parcel.writeStringArray(data);
	}
	
	/**
	 * Reads the array in the order writeToParcel wrote it, parsing the flags with Boolean.valueOf
	 * and artSource with LookupSource.valueOf.
	 */
	public Toaster(final Parcel parcel) {  
        final String[] data = new String[7];  
  
        parcel.readStringArray(data);
        this.artist = data[0];
        this.track = data[1];
        this.album = data[2];
        this.artPath = data[3];
        this.noArt = Boolean.valueOf(data[4]);
        this.artSource = LookupSource.valueOf(data[5]);
        this.showAd = Boolean.valueOf(data[6]);
    }  
}
