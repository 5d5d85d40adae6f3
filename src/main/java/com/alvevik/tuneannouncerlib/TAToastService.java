/*
 * Shows now-playing announcements as a custom toast or as an ongoing foreground notification,
 * after trying to find album art. onStart clears toastQueue and queues the Toaster from the
 * intent, once or twice. waitAndShow waits a second and drops the toast if a newer one has been
 * queued; otherwise dispatchToast reloads settings, looks for art and posts the Toaster to
 * handler. Art comes first from the device media store, then from a local record kept in artStore,
 * then from a remote album-info web service whose image is downloaded into a folder under the
 * public Downloads directory. Settings are reread from the shared preferences file before each
 * dispatch, so the boolean fields hold current values.
 */
package com.alvevik.tuneannouncerlib;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class TAToastService extends Service {

	/**
	 * Messages built in dispatchToast go to this handler, with the Toaster stored under the key
	 * toaster.
	 */
	private final Handler handler = new ToasterHandler(this);
	
	/**
	 * These display and download switches, together with hasStoragePermission, are filled by
	 * loadSettings at creation and again before each dispatch.
	 */
	private boolean popLarge;
	private boolean popTwice;
	private boolean preferPeek;
	
	private boolean downloadNetwork;
	private boolean downloadWifiOnly;
			
	/**
	 * Local record of looked-up albums, keyed by the Toaster's art hash; it is opened and closed
	 * around each use in fetchAlbumArt and isArtFileValid.
	 */
	private AlbumArtDatabase artStore;
	
	/**
	 * Pending announcements, with capacity ten; onStart clears it before adding, so one start
	 * request leaves at most two entries.
	 */
	ArrayBlockingQueue<Toaster> toastQueue;
	
	/**
	 * Shared by applyAdOverlay to decide at random whether to fade the art.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	
	private boolean hasStoragePermission;
	
	/**
	 * Reads the album.image array from a service response and maps each entry's size to its link,
	 * with a later entry of the same size replacing an earlier one. Returns null for null input,
	 * for a missing key or wrong type (a logged JSONException), or when every link is blank.
	 */
	private static String extractImageUrl(final JSONObject jsonAlbum) {
		
		if(jsonAlbum == null) return null;
		String url = null;
		try {
			JSONArray arr = jsonAlbum.getJSONObject("album").getJSONArray("image");
			Map<ArtSize, String> imageLinks = new HashMap<ArtSize, String>();
			for(int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				ArtSize s = ArtSize.get(o.getString("size"));
				imageLinks.put(s, o.getString("#text"));
			}
			
			// Walks the sizes in ArtSize's declared order; each non-blank link overwrites url, so
			// the last such size wins, trimmed.
			for(final ArtSize s : ArtSize.values()) {
				String c = imageLinks.get(s);
				if(c == null) continue;
				if(c.trim().length() > 0) {
					url = c.trim();
				}
			}
			
		} catch (final JSONException je) {
			Log.w("TuneAnnouncer", "Exception when parsing image json", je);
			return null;
		}
		return url;	
	}
	
	/**
	 * Looks the track up in the device's external audio media. On the first matching row it takes
	 * the album name from that row and resolves the album's art through queryAlbumArt. Returns
	 * true only when an art path was found, although the album name is updated whenever a row
	 * matches.
	 */
	private boolean fillAlbumFromMedia(final Toaster toast) {
		Cursor cursor = null;
		final ContentResolver cr = getContentResolver();
		boolean albumFilled = false;
		try {
			String[] params = new String[3];
			params[0] = toast.getArtist() == null ? "" : toast.getArtist();
			params[1] = toast.getTrack() == null ? "" : toast.getTrack();
			// The album condition and its third argument are added together, so the placeholders
			// in clause match params in count.
			if(toast.getAlbum() == null) {
				Log.e("TuneAnnouncer", "No Album Details");
				params = new String[] { params[0], params[1] };
			} else {
				params[2] = toast.getAlbum();
			}
			
			String clause = "artist = ? and title = ? " + (toast.getAlbum() == null ? "" : " and album = ? ");
			cursor = cr.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] { MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID }, 
					clause, 
					params, 
					null);	
			
			// Only the first row is used when several tracks match.
			if(cursor != null && cursor.moveToNext()) {
				toast.setAlbum(cursor.getString(0));
				toast.setArtPath(queryAlbumArt(cursor.getString(2)));					
				albumFilled = toast.getArtPath() != null;
			}
		} finally {					
			if(cursor != null) {
				cursor.close();
			}
		}
		return albumFilled;
	}
	
	
	/**
	 * Only null and the empty string count as empty; blank text or the Toaster placeholder unknown
	 * passes.
	 */
	private boolean isNotEmpty(final String str) {
		return str != null && !"".equals(str);
	}
	
	/**
	 * Downloading needs the ta.download.network setting and a connected active network. When the
	 * WiFi-only setting is on, that network must also be of WiFi type. With no active network,
	 * canNetwork is false and the short circuit skips the getType call.
	 */
	private boolean isNetworkAllowed() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        final boolean canNetwork = activeNetwork != null && activeNetwork.isConnected();

        final boolean isWifi = canNetwork && ConnectivityManager.TYPE_WIFI == activeNetwork.getType();
		
        final boolean canDownload;
        
        if(downloadWifiOnly) {
        	canDownload = downloadNetwork && isWifi;
        }
        else {
        	canDownload = downloadNetwork && canNetwork;
        }
        Log.i("TuneAnnouncer", "Can download art? " + canDownload + ", Network connected " + canNetwork+ ", WiFi connected? " + isWifi);
        Log.i("TuneAnnouncer", "Settings Download art? " + downloadNetwork+ ", Download WiFi only? " + downloadWifiOnly);
        return canDownload;
	}
	
	/**
	 * Requests album info by album and artist, both URL-encoded as UTF-8, from the address in
	 * system property tuneannouncer.lastfm.url or the built-in default, and parses the whole body
	 * as JSON. Any failure, such as a network error or non-JSON text, is logged and yields null;
	 * the connection is disconnected either way.
	 */
	private static JSONObject fetchAlbumDetails(final Toaster toast) {
		JSONObject json = null;
		HttpURLConnection conn = null;
		try{
			final StringBuilder queryString = new StringBuilder();
			queryString
				.append("album=").append(URLEncoder.encode(toast.getAlbum(), "UTF-8")).append("&")
				.append("artist=").append(URLEncoder.encode(toast.getArtist(), "UTF-8"));
			Log.i("TuneAnnouncer", "Querying LastFM for album details: <" + ("?method=album.getinfo&format=json&autocorrect=1&" + queryString) + ">");
			
			conn = (HttpURLConnection) new URL(System.getProperty("tuneannouncer.lastfm.url", "http://ws.audioscrobbler.com/2.0/") + "?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json&autocorrect=1&" + queryString ).openConnection();
			final String responseText = IOUtils.toString(conn.getInputStream());
			
			json = new JSONObject(responseText);
			Log.i("TuneAnnouncer", "Got LastFM response for album details: " + json.toString());
			
		} catch(final Exception e) {
			Log.w("TuneAnnouncer", "Exception when retrieving album art", e);
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		return json;
	}
	
	/**
	 * Saves the image at url into the art directory, named as the album hash plus the url's
	 * extension, and returns that path: hash 12345 and a link ending .png give dir/12345.png.
	 * Returns null on any failure, including an unmounted or unusable directory from
	 * getArtDirectory, or a url with no dot, where substring(-1) throws.
	 */
	private static String downloadArt(final String url, final int albumHash) {
		HttpURLConnection conn = null;
		String fileName = null;
		BufferedOutputStream bo = null;
		try{				
			Log.i("TuneAnnouncer", "Querying URL for album art: <" + url + ">");
			final String artDir = getArtDirectory();
			
			File f = new File(artDir + "/" + albumHash + url.substring(url.lastIndexOf(".")));
			Log.i("TuneAnnouncer", "Saving file to : <" + f.toString() + ">");
			
			bo = new BufferedOutputStream(new FileOutputStream(f));
			conn = (HttpURLConnection) new URL(url).openConnection();
			IOUtils.copy(conn.getInputStream(), bo);
			fileName = f.toString();
			Log.i("TuneAnnouncer", "Downloaded and saved file");
		} catch(final Exception e) {
			Log.w("TuneAnnouncer", "Exception when downloading file", e);
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
			// The output stream is closed after disconnecting and a close failure is ignored;
			// fileName was set only if the copy finished.
			if(bo != null) {
				try {bo.close();} catch(final IOException ioe) {/*Ignore*/};
			}
		}
		
		return fileName;
	}
	
	/**
	 * Hashes the name and artist from the response, concatenated, by the same scheme
	 * Toaster.getArtHash uses for album plus artist; -1 means those fields were missing. Because
	 * it comes from the response rather than the Toaster, fetchAlbumArt stores it next to the
	 * request hash.
	 */
	private static int albumHash(final JSONObject jsonAlbum) {
		int albumHash = -1;
		try { 
			final JSONObject album = jsonAlbum.getJSONObject("album");
			albumHash = (album.getString("name") + album.getString("artist")).hashCode();
		} catch(final JSONException je) {
			Log.w("TuneAnnouncer", "Exception when parsing album json", je);
		}
		return albumHash;
	}
	
	/**
	 * Marks the art as coming from a file; showPopup decodes EXTERNAL art downsampled and may
	 * overlay the ad badge on it.
	 */
	private static void applyExternalArt(final Toaster toast,
			final String localPath) {
		toast.setArtPath(localPath);
		toast.setArtSource(LookupSource.EXTERNAL);
	}
	
	/**
	 * Converts density-independent pixels to pixels for this screen, e.g. 120 dp at density 2.0
	 * gives 240 px.
	 */
	private static float dpToPx(final Context context, final float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Picks the largest power of two that keeps both halved dimensions above the request. Example:
	 * 1000x800 bounds with a 120x120 request give halves of 500 and 400. These pass at 1, and 250
	 * and 200 pass at 2. At 4, 125 passes but 100 fails, so 4 is returned and the image decodes at
	 * about 250x200. An image no larger than the request in both dimensions returns 1.
	 */
	private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        while (halfHeight / inSampleSize > reqHeight
	                && halfWidth / inSampleSize > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Decodes in two passes. The first only reads outWidth and outHeight; the file is then
	 * reopened because that pass consumed the stream, and the second pass decodes with the
	 * computed inSampleSize. Any exception is logged and gives null.
	 */
	public static Bitmap decodeSampledBitmap(final String fileName, final int reqWidth, final int reqHeight) {
		Log.i("TuneAnnouncer", "Image size for BM is " + reqWidth + ", " + reqHeight);
		Bitmap bm = null;
		try {
			File f = new File(fileName);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, op );
			
			bis.close();
			
			op.inSampleSize = calculateInSampleSize(op, reqWidth, reqHeight);
			bis = new BufferedInputStream(new FileInputStream(f));
			
			op.inJustDecodeBounds = false;
			
			bm = BitmapFactory.decodeStream(bis,null,op);
			
			bis.close();
			
		} catch(Exception e){
			Log.w("TuneAnnouncer", "Exception when decoding bitstream", e);
		}
		
		return bm;
	}
	
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		Log.i("TuneAnnouncer", "Toast service onBind called");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("TuneAnnouncer", "Toast Service OnCreate called");
		// The queue exists and the settings are loaded before ToastQueueThread is started with
		// this service.
		toastQueue = new ArrayBlockingQueue<Toaster>(10);
		loadSettings();
		new ToastQueueThread(this).start();
		this.artStore = new AlbumArtDatabase(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("TuneAnnouncer", "About to shutdown the Toast Service");
	}	
	
	/**
	 * Keeps only the newest announcement. Earlier pending ones are cleared, then the intent's
	 * Toaster is queued once, or twice when popTwice is on and preferPeek is off. A null intent
	 * leaves the queue untouched.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		if(intent != null) {
			final Toaster currentToast = intent.getParcelableExtra("toast");
			toastQueue.clear();
			if(currentToast != null) {
				toastQueue.offer(currentToast);
				if(!preferPeek && popTwice) {
					toastQueue.offer(currentToast);
				}
			}
		}
	}
	
	/**
	 * Waits a second, then shows currentToast only if no newer request has filled the queue past a
	 * threshold of one when popTwice is on, otherwise zero. Example: with popTwice on and one of
	 * the two copies already taken, size is 1, which is not above 1, so it shows. A new start
	 * request during that second clears and refills the queue to 2, and this toast is dropped.
	 * After showing it sleeps two more seconds, and an interrupt at either sleep ends it quietly.
	 */
	final void waitAndShow(final Toaster currentToast) {
		try {
			Thread.sleep(1000);
			
			if(toastQueue.size() > (popTwice ? 1 : 0)){
				return;
			}
			dispatchToast(currentToast);
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.i("TuneAnnouncer", "Toast ready has been interrupted, exiting");
		}
	}
	
	private void loadSettings() {
		final SharedPreferences settings = getPreferences();
		popLarge = settings.getBoolean("ta.enabled.pop.large", false);
		popTwice = settings.getBoolean("ta.enabled.pop.twice", false);
		preferPeek = settings.getBoolean("ta.enabled.pop.prefer.peek", false);
		downloadNetwork = settings.getBoolean("ta.download.network", false);
		downloadWifiOnly = settings.getBoolean("ta.download.network.wifi", true);
		// Rechecking the permission here lets a grant made after creation take effect on the next
		// dispatch.
		hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED; 
	}
	
	private SharedPreferences getPreferences() {
		// The file name is the package name plus _preferences; MODE_MULTI_PROCESS has the file
		// checked for changes on disk each time it is fetched.
		return getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
	}

	/**
	 * Runs the art lookups on the calling thread, which may mean disk and network I/O, then posts
	 * the Toaster to handler. Without storage permission no lookup is tried, and the Toaster keeps
	 * the art path it arrived with. Media-store art takes priority, and fetchAlbumArt runs only
	 * when no media art path was found.
	 */
	private void dispatchToast(final Toaster currentToast) {
		loadSettings();
		if(hasStoragePermission) {
			if (!fillAlbumFromMedia(currentToast)) {
				fetchAlbumArt(currentToast);
			}
		}
		final Message msg = handler.obtainMessage();
		msg.getData().putParcelable("toaster", currentToast);
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Resolves art through the local record keyed by getArtHash. A record whose file still exists
	 * is used directly. Otherwise the album is looked up online and its image downloaded, but only
	 * when there is no record or it is older than the retry interval, the network is allowed, and
	 * artist and album are non-empty. Returns at once for noArt toasts or when the hash is -1.
	 */
	private void fetchAlbumArt(final Toaster currentToast) {
		if(currentToast.isNoArt()) return;
		try {
			final int currentAlbumHash = currentToast.getArtHash();
			if(currentAlbumHash == -1) return;
			artStore.openDatabase(false);
			final AlbumArtRecord art = artStore.getRecord(currentAlbumHash);
			artStore.close();
			Log.i("TuneAnnouncer", "Art record is " + art);
			if(art != null && art.getFileUri() != null && isArtFileValid(art)) {
				Log.i("TuneAnnouncer", "Getting album art from external file");
				applyExternalArt(currentToast, art.getFileUri());
			}
			// Look the album up online when there is no record or the record is older than the retry interval
			else if((art == null || art.getLastUpdated() < (System.currentTimeMillis() - 8640000L)) 
					&& isNetworkAllowed() 
					&& isNotEmpty(currentToast.getArtist()) 
					&& isNotEmpty(currentToast.getAlbum()))
			{

				final JSONObject jsonAlbum = fetchAlbumDetails(currentToast);
				final String url = extractImageUrl(jsonAlbum);
				String downloadedPath = null;
				int albumHash = -1;
				if(url != null) {
					albumHash = albumHash(jsonAlbum);
					downloadedPath = downloadArt(url, albumHash);
					if(downloadedPath != null) {
						applyExternalArt(currentToast, downloadedPath);
					}
				}
				// A record is written whether or not the lookup succeeded; after a failure it
				// holds a null path and a response hash of -1.
				artStore.openDatabase(true);
				artStore.insertRecord(currentAlbumHash, albumHash, downloadedPath);
				artStore.close();
			}
		} finally {
			// Closes the store if an exception escaped between an open and its close.
			if(artStore.isOpen()) artStore.close();
		}		
	}
	
	
	/**
	 * Returns the absolute path of the tuneannoucerart folder under the public Downloads
	 * directory, creating it if needed. Throws when external storage is not mounted, when a
	 * non-directory file already has that name, or when the folders cannot be created; downloadArt
	 * catches these.
	 */
	private static String getArtDirectory() throws Exception {
		final String state = Environment.getExternalStorageState();
		final File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File f = null;
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.w("TuneAnnouncer", "There is no External directory mounted");
			throw new Exception("There is no External directory mounted");
		} else {
			f = new File(externalDir.getAbsolutePath() + "/tuneannoucerart");
		}

		if(f.exists()) {
			if(!f.isDirectory()){
				Log.i("TuneAnnouncer", "File path exists and it's a directory! " +f.toString());
				throw new Exception("Cannot create the database path as there is already a file in the way" + f.getAbsolutePath());
			}
		}
		else {
			Log.i("TuneAnnouncer", "File doesn't exist ! " +f.toString());
			if(!f.mkdirs()) {
				Log.i("TuneAnnouncer", "Can't create file path! " +f.toString());
				throw new Exception("Cannot create the database path to: " + f.getAbsolutePath());
			}
		}
		
		final String path = f.getAbsolutePath();
		
		Log.i("TuneAnnouncer", "File path OK! " +path);
		
		return path;
	}
	
	/**
	 * True only when external storage is mounted and the recorded path is an existing regular
	 * file. A missing file also deletes its record by album hash; when storage is unmounted the
	 * result is false and the record is kept.
	 */
	private boolean isArtFileValid(final AlbumArtRecord art) {
		final String state = Environment.getExternalStorageState();
		boolean ok = false;
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			final File f = new File(art.getFileUri() );
			ok = f.exists() && f.isFile();
			if(ok) {
				Log.i("TuneAnnouncer", "Art file exists: " + f.toString());
			} else {
				Log.i("TuneAnnouncer", "Art file is missing, will delete record for: " + f.toString());
				artStore.open();
				artStore.deleteRecord(art.getAlbumHash());
				artStore.close();
			}
		}
		return ok;
	}
	
	/**
	 * Loads the art bitmap, then either hands it to showNotification when prefer-peek is set, or
	 * fills a toast layout with track, artist, album and art and shows it for the long duration.
	 * The larger layout and the 180 dp art size are used only with popLarge in landscape;
	 * otherwise the size is 120 dp.
	 */
	protected void showPopup(final Toaster toast) {
		
		int displaySize = 120;
		final Context context = getApplicationContext();
		final int orientation = getResources().getConfiguration().orientation;
		
		final Toast customToast = new Toast(context);
		Bitmap bm = null;
		
		// EXTERNAL art is downsampled to the display size; other art with a path is decoded at
		// full size, and noArt leaves bm null.
		if(!toast.isNoArt() && toast.getArtSource() == LookupSource.EXTERNAL) {
			displaySize = (int) dpToPx(this, popLarge && orientation == Configuration.ORIENTATION_LANDSCAPE ? 180 : 120);
			bm = decodeSampledBitmap(toast.getArtPath(), displaySize, displaySize);
		} else if (!toast.isNoArt() && toast.getArtPath() != null){
			bm = BitmapFactory.decodeFile(toast.getArtPath());
		}
		
		final SharedPreferences settings = getPreferences();
		// Read straight from the stored preferences rather than from the preferPeek field.
		if(settings.getBoolean("ta.enabled.pop.prefer.peek", false)) {
			showNotification(toast, bm);
		} else {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(
					popLarge && orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.ta_pop_large : R.layout.ta_pop,
							null, false);
			
			final TextView szTrack = layout.findViewById(R.id.pop_track);
			szTrack.setText(toast.getTrack());
			final TextView szArtist = layout.findViewById(R.id.pop_artist);
			szArtist.setText(toast.getArtist());
			final TextView szAlbum = layout.findViewById(R.id.pop_album);
			szAlbum.setText(toast.getAlbum());
			
			final ImageView img = layout.findViewById(R.id.pop_icon);
			final Resources res = getResources();
			if(toast.isNoArt()){
				final Drawable bg  =  res.getDrawable(R.drawable.oh_land);
				// Passing true makes applyAdOverlay return the placeholder unchanged.
				img.setImageDrawable(applyAdOverlay(bg,true));
			} else if(toast.getArtSource() == LookupSource.EXTERNAL) {
				img.setImageDrawable(applyAdOverlay(new BitmapDrawable(res, bm), toast.isShowAd()));
			} else if (toast.getArtPath() != null){
				img.setImageDrawable(new BitmapDrawable(res, bm));
			}
			
			customToast.setView(layout);
			// Gravity comes from a string preference parsed as an integer, so a non-numeric value
			// throws NumberFormatException here.
			customToast.setGravity(Integer.valueOf(settings.getString("ta.location.pop", "17")), 0, 0);
			customToast.setDuration(Toast.LENGTH_LONG);
			customToast.show();
		}
	}
	
	private Drawable applyAdOverlay(final Drawable resource, final boolean isShowAd) {
		// Unless suppressed, four times in five the art is faded under the ad badge
		if(isShowAd || random.nextFloat() < 0.2) return resource;
		final Resources res = getResources();
		// setAlpha changes the passed drawable itself, to 64 on the 0 to 255 scale, before tap_ad
		// is stacked over it.
		resource.setAlpha(64);
		return new LayerDrawable(new Drawable[]{resource, res.getDrawable(R.drawable.tap_ad)});
	}
	
	/**
	 * Returns the ALBUM_ART column of the album whose _id matches, or null when no row matches or
	 * the query returns no cursor.
	 */
	private String queryAlbumArt(String albumArtId) {
		String albumArt = null;
		String[] columns = {MediaStore.Audio.Albums.ALBUM_ART};
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				columns, " _id = ?", new String[] { albumArtId }, null);
		try {
			if(cursor != null && cursor.moveToNext()){
				albumArt = cursor.getString(0);
				Log.i("TuneAnnouncer", "Getting album art from internal media");
			} 
		} finally {
			if (cursor != null){
			    cursor.close();
			}
		}
		return albumArt;
	}
	
	/**
	 * Replaces any earlier notification with the same id and makes the service foreground with an
	 * ongoing, high-priority custom notification. Palette needs a bitmap, so a drawable's bitmap
	 * is substituted: the placeholder for noArt, or the app icon when no art was decoded.
	 */
	private void showNotification(final Toaster toast, Bitmap bm) {
		final SharedPreferences settings = getPreferences();
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(971234);
		
		if(nm == null) return;

		final int toastIcon = R.drawable.notification_icon;
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		
		
		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_toast);
		contentView.setTextViewText(R.id.snAlbum, toast.getAlbum());
		contentView.setTextViewText(R.id.snArtist, toast.getArtist());
		contentView.setTextViewText(R.id.snTrack, toast.getTrack());
		if(toast.isNoArt()) {
			contentView.setImageViewResource(R.id.albumView, R.drawable.oh_land);
			bm = ((BitmapDrawable)getResources().getDrawable(R.drawable.oh_land)).getBitmap();
		}
		else {
			if(bm == null) {
				contentView.setImageViewResource(R.id.albumView, R.drawable.icon);
				bm = ((BitmapDrawable)getResources().getDrawable(R.drawable.icon)).getBitmap();
			}
			else {
				contentView.setImageViewBitmap(R.id.albumView, bm);
			}
		}
		
		// If the palette finds a vibrant swatch, its colour becomes the background and its body
		// text colour the text colour; otherwise the layout's defaults stay.
		final Palette.Swatch swatch = Palette.from(bm).generate().getVibrantSwatch();
		if(swatch != null) {
			contentView.setInt(R.id.layout, "setBackgroundColor", swatch.getRgb());
			contentView.setTextColor(R.id.snAlbum, swatch.getBodyTextColor());
			contentView.setTextColor(R.id.snArtist, swatch.getBodyTextColor());
			contentView.setTextColor(R.id.snTrack, swatch.getBodyTextColor());
		}
		
		
		builder.setSmallIcon(toastIcon);
		builder.setCustomContentView( contentView);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setOngoing(true);
		builder.setVibrate(new long[]{});
		
		// Visibility is set only above KITKAT_WATCH; VISIBILITY_SECRET hides the notification on a
		// secure lock screen.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
		}
				
		// startForeground both posts the notification and makes the service foreground, under the
		// id cancelled above.
		startForeground(971234, builder.build());
	}
}
