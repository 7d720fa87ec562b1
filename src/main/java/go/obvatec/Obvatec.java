package go.obvatec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The media player's core: servers found on the LAN, their folders, playlists, passwords and the
 * play history. The state lives in the Java fields of the nested classes; history, passwords and
 * hand-added servers are kept in SQLite (Client.OpenDatabase). Members that nothing calls are
 * still declared native and have no library behind them.
 *
 * Media server protocol (HTTP GET; a server that has a password answers 401 unless the request
 * carries pw=<password>): /api/check answers 200; /api/list?path=P answers one line per entry,
 * tab separated: d|f, ID, path, name, size, modification time, duration in seconds ("" when
 * unknown); /file (with Range), /thumb, /subtitle (404 when none) and /transcode (with quality,
 * profile, convert, start) take path=P, the root folder's path being "". A server announces
 * itself by UDP about once a second with
 * "obvatec\t<server ID>\t<display name>\t<system type>\t<HTTP port>".
 */
public abstract class Obvatec {
	static {
		// Seq.touch runs first so the Seq class is initialised before this package's init is
		// called.
		Seq.touch();
		init();
	}
	
	/**
	 * Only static members are used; the private constructor and the abstract modifier keep the
	 * class from being instantiated.
	 */
	private Obvatec() {} // uninstantiable
	
	/**
	 * Empty on purpose: calling it forces the static initializer above to run, with no other
	 * effect.
	 */
	public static void touch() {}
	
	static private void init() {}

	private static final String TAG = "Obvatec";

	/** Seconds a discovered server stays listed after its last announcement. */
	private static final long SERVER_LIFE = 5;

	private static final Client client = new Client(new Seq.Ref());
	private static final HistoryManager historyManager = new HistoryManager(new Seq.Ref());
	private static final PasswordManager passwordManager = new PasswordManager(new Seq.Ref());
	private static final ServerManagerStruct serverManager = new ServerManagerStruct(new Seq.Ref());
	private static final SettingsManager settingsManager = new SettingsManager(new Seq.Ref());
	
	/**
	 * Encoding profiles run from 0 (AutoProfile) to 3 (HighlineProfile); ProfileCount, 4, is one
	 * past the highest.
	 */
	public static final long AutoProfile = 0L;
	
	public static final long BaselineProfile = 1L;
	
	public static final String ClientIDDBTag = "ClientID";
	
	/**
	 * URL kinds: HTTPURLTYPE is 0 and FILEURLTYPE is 1, both long like getUrlType.
	 */
	public static final long FILEURLTYPE = 1L;
	
	/**
	 * Conversion modes run from 0 to 2; the 0 case, AutoVideoConvert, is declared last, after the
	 * qualities.
	 */
	public static final long ForceVideoConvert = 1L;
	
	public static final long ForceVideoNotConvert = 2L;
	
	public static final long HTTPURLTYPE = 0L;
	
	public static final long HighlineProfile = 3L;
	
	public static final long MainlineProfile = 2L;
	
	public static final long ProfileCount = 4L;
	
	/**
	 * Quality indices run from VideoQualityOriginal 0 to VideoQuality240P 5, and the number rises
	 * as resolution falls: 1080P is 1, 720P is 2, 480P is 3. VideoQualityCount, 6, is one past the
	 * last.
	 */
	public static final long VideoQuality1080P = 1L;
	
	public static final long VideoQuality240P = 5L;
	
	public static final long VideoQuality320P = 4L;
	
	public static final long VideoQuality480P = 3L;
	
	public static final long VideoQuality720P = 2L;
	
	public static final long VideoQualityCount = 6L;
	
	public static final long VideoQualityOriginal = 0L;
	
	public static final long AutoVideoConvert = 0L;
	
	/**
	 * Each of these returns the one shared instance of its kind, on every call.
	 */
	public static Obvatec.Client GetClientInstance() { return client; }
	
	public static Obvatec.HistoryManager GetHistoryManager() { return historyManager; }
	
	public static Obvatec.PasswordManager GetPasswordManager() { return passwordManager; }
	
	public static Obvatec.ServerManagerStruct GetServerManager() { return serverManager; }
	
	public static Obvatec.SettingsManager GetSettingsManager() { return settingsManager; }
	
	/**
	 * A new file manager for one folder of the server at ipAddress:port; no range check on the
	 * port or the strings. playlistID is not kept; the server ID is set afterwards with setServerID.
	 */
	public static Obvatec.FileManagerStruct NewFileManager(String playlistID, String folderPath, String ipAddress, long port) {
		FileManagerStruct m = new FileManagerStruct(new Seq.Ref());
		m.FolderPath = folderPath;
		m.IPAddress = ipAddress;
		m.Port = port;
		return m;
	}
	
	/** Calls the delegate, if any; a failing delegate does not stop the caller (the UDP thread). */
	static void reload(ReloadViewDelegate d) {
		if (d == null) return;
		try {
			d.ObvatecReloadView();
		} catch (RuntimeException e) {
			Log.e(TAG, "reload view", e);
		}
	}
	
	static SQLiteDatabase db() { return client.db; }
	
	static String enc(String v) {
		try {
			return URLEncoder.encode(v == null ? "" : v, "UTF-8");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	
	static String md5(String v) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
	
	/** http://ip:port/what?path=... with the server's stored password, if there is one. */
	static String serverUrl(String ip, long port, String serverID, String what, String path) {
		String pw = passwordManager.passwords.get(serverID);
		return "http://" + ip + ":" + port + "/" + what + "?path=" + enc(path) + (pw == null ? "" : "&pw=" + enc(pw));
	}
	
	/**
	 * GETs url on a worker thread, so that it may be called from any thread, the UI thread too.
	 * Returns the HTTP status, or -1 when the server can't be reached; the body of a 200 answer
	 * goes to out (if not null).
	 */
	static int httpGet(final String url, final OutputStream out) {
		final int[] code = {-1};
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(3000);
					c.setReadTimeout(10000);
					try {
						int status = c.getResponseCode();
						if (status == 200 && out != null) {
							InputStream in = c.getInputStream();
							byte[] buf = new byte[8192];
							for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
						}
						code[0] = status;
					} finally {
						c.disconnect();
					}
				} catch (IOException e) {
					Log.w(TAG, url + ": " + e);
				}
			}
		}, "obvatec-http");
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return code[0];
	}
	
	/**
	 * Implemented in Java and passed to a SetReloadViewDelegate method; the core calls it when the
	 * data behind a list changes, from any thread.
	 */
	public static interface ReloadViewDelegate {
		public void ObvatecReloadView();
	}
	
	/**
	 * Would wrap a delegate that came from the native library, which is missing: nothing creates
	 * one. Calling ObvatecReloadView on it would go into native code.
	 */
	private static final class proxyReloadViewDelegate extends Seq.Proxy implements Obvatec.ReloadViewDelegate {
		proxyReloadViewDelegate(Seq.Ref ref) { super(ref); }
		
		public native void ObvatecReloadView();
	}
	
	/**
	 * equals, hashCode and toString compare and print none of its fields (the open database and
	 * the temporary folder). The one instance is GetClientInstance's.
	 */
	public static final class Client extends Seq.Proxy {
		private Client(Seq.Ref ref) { super(ref); }
		
		volatile SQLiteDatabase db;
		volatile String tempFolder = System.getProperty("java.io.tmpdir");
		
		/**
		 * Opens (or creates) the SQLite file and loads the history, the passwords and the
		 * hand-added servers stored in it, replacing what was loaded before.
		 */
		public boolean OpenDatabase(String dbPath) {
			SQLiteDatabase d;
			try {
				d = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
				d.execSQL("CREATE TABLE IF NOT EXISTS history (item_id TEXT PRIMARY KEY, server_id TEXT, name TEXT, url TEXT, url_type INTEGER, ip TEXT, port INTEGER, last_pos REAL, duration REAL)");
				d.execSQL("CREATE TABLE IF NOT EXISTS passwords (server_id TEXT PRIMARY KEY, password TEXT)");
				d.execSQL("CREATE TABLE IF NOT EXISTS servers (server_id TEXT, name TEXT, ip TEXT, port INTEGER)");
			} catch (RuntimeException e) {
				Log.e(TAG, "OpenDatabase " + dbPath, e);
				return false;
			}
			if (db != null) db.close();
			db = d;
			passwordManager.load(d);
			serverManager.load(d);
			historyManager.load(d);
			return true;
		}
		
		public void SetTemporaryFolder(String tempFolder) { this.tempFolder = tempFolder; }
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof Client)) {
				return false;
			}
			Client that = (Client)o;
			return true;
		}
		
		@Override public int hashCode() {
			// Arrays.hashCode of an empty array is 1, so every Client hashes to 1.
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			// Always yields "Client{}".
			b.append("Client").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * The getter reads a Java field (false; nothing sets it yet); the setter, GetClientID and
	 * SaveToDB are not written, as nothing calls them.
	 */
	public static final class SettingsManager extends Seq.Proxy {
		private SettingsManager(Seq.Ref ref) { super(ref); }
		
		boolean AutoPlayNextVideo;
		
		public native String GetClientID();
		
		public native void SaveToDB();
		
		public final boolean getAutoPlayNextVideo() { return AutoPlayNextVideo; }
		public final native void setAutoPlayNextVideo(boolean v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof SettingsManager)) {
				return false;
			}
			SettingsManager that = (SettingsManager)o;
			// Two settings objects are equal when their AutoPlayNextVideo values match, even if
			// they are different objects.
			return this.getAutoPlayNextVideo()==that.getAutoPlayNextVideo();
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {getAutoPlayNextVideo()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("SettingsManager").append("{");
			// Example output: "SettingsManager{AutoPlayNextVideo:true,}"; the comma before the
			// closing brace is always there.
			b.append("AutoPlayNextVideo:").append(getAutoPlayNextVideo()).append(",");
			return b.append("}").toString();
		}
	}
	
	/**
	 * One playable item. A server item (UrlType HTTPURLTYPE) has the server's IP, Port and
	 * ServerID and its path on the server as ItemUrl; a downloaded one (FILEURLTYPE) has its local
	 * path as ItemUrl. Every field is a Java field; setItemPlaybackMode is not written (nothing
	 * calls it).
	 */
	public static final class PlaylistItem extends Seq.Proxy {
		public PlaylistItem(Seq.Ref ref) { super(ref); }
		
		String ServerID = "", ItemName = "", ItemID = "", ItemUrl = "", ItemPlaybackMode = "", IP = "";
		long UrlType, Port;
		float LastPosition, Duration;
		
		void copy(PlaylistItem o) {
			ServerID = o.ServerID; ItemName = o.ItemName; ItemID = o.ItemID; ItemUrl = o.ItemUrl;
			ItemPlaybackMode = o.ItemPlaybackMode; IP = o.IP; UrlType = o.UrlType; Port = o.Port;
			LastPosition = o.LastPosition; Duration = o.Duration;
		}
		
		private String url(String what) { return serverUrl(IP, Port, ServerID, what, ItemUrl); }
		
		/**
		 * The quality, profile and convertMode arguments line up with the VideoQuality, Profile
		 * and VideoConvert constant groups above; the server receives them as given, with
		 * startTime. A downloaded item answers its local path.
		 */
		public String GetLiveTranscodingUrl(long quality, long profile, long convertMode, long startTime) {
			if (UrlType == FILEURLTYPE) return ItemUrl;
			return url("transcode") + "&quality=" + quality + "&profile=" + profile + "&convert=" + convertMode + "&start=" + startTime;
		}
		
		public String GetPlaybackUrl() { return UrlType == FILEURLTYPE ? ItemUrl : url("file"); }
		
		/**
		 * Downloads the server's subtitle for this item into <temp folder>/subtitle/<32 hex
		 * chars> and returns that path; "" when the server has none or can't be reached, and for
		 * a downloaded item.
		 */
		public String GetSubtitle() {
			if (UrlType == FILEURLTYPE) return "";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (httpGet(url("subtitle"), body) != 200) return "";
			File f = new File(client.tempFolder + "/subtitle", md5(ServerID + "/" + ItemID));
			f.getParentFile().mkdirs();
			try (FileOutputStream o = new FileOutputStream(f)) {
				body.writeTo(o);
			} catch (IOException e) {
				Log.e(TAG, "GetSubtitle " + f, e);
				return "";
			}
			return f.getPath();
		}
		
		/** A downloaded item's thumbnail is the file beside it named by its item ID. */
		public String GetThumbnailUrl() {
			if (UrlType == FILEURLTYPE) return "file://" + ItemUrl.substring(0, ItemUrl.lastIndexOf(File.separator) + 1) + ItemID;
			return url("thumb");
		}
		
		public final String getServerID() { return ServerID; }
		public final void setServerID(String v) { ServerID = v; }
		
		public final String getItemName() { return ItemName; }
		public final void setItemName(String v) { ItemName = v; }
		
		public final String getItemID() { return ItemID; }
		public final void setItemID(String v) { ItemID = v; }
		
		public final String getItemUrl() { return ItemUrl; }
		public final void setItemUrl(String v) { ItemUrl = v; }
		
		public final long getUrlType() { return UrlType; }
		public final void setUrlType(long v) { UrlType = v; }
		
		public final String getItemPlaybackMode() { return ItemPlaybackMode; }
		public final native void setItemPlaybackMode(String v);
		
		public final String getIP() { return IP; }
		public final void setIP(String v) { IP = v; }
		
		public final long getPort() { return Port; }
		public final void setPort(long v) { Port = v; }
		
		/**
		 * LastPosition (a fraction 0..1 of the duration) and Duration (seconds) are floats and are
		 * compared exactly in equals.
		 */
		public final float getLastPosition() { return LastPosition; }
		public final void setLastPosition(float v) { LastPosition = v; }
		
		public final float getDuration() { return Duration; }
		public final void setDuration(float v) { Duration = v; }
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof PlaylistItem)) {
				return false;
			}
			PlaylistItem that = (PlaylistItem)o;
			// Compares all ten fields: strings with null-safe equals, numbers with ==. Because
			// floats use ==, a NaN position or duration is never equal to itself.
			return ((this.getServerID()==null)?(that.getServerID()==null):this.getServerID().equals(that.getServerID()))&&((this.getItemName()==null)?(that.getItemName()==null):this.getItemName().equals(that.getItemName()))&&((this.getItemID()==null)?(that.getItemID()==null):this.getItemID().equals(that.getItemID()))&&((this.getItemUrl()==null)?(that.getItemUrl()==null):this.getItemUrl().equals(that.getItemUrl()))&&this.getUrlType()==that.getUrlType()&&((this.getItemPlaybackMode()==null)?(that.getItemPlaybackMode()==null):this.getItemPlaybackMode().equals(that.getItemPlaybackMode()))&&((this.getIP()==null)?(that.getIP()==null):this.getIP().equals(that.getIP()))&&this.getPort()==that.getPort()&&this.getLastPosition()==that.getLastPosition()&&this.getDuration()==that.getDuration();
		}
		
		@Override public int hashCode() {
			// Longs and floats are boxed here, so the hash uses Long.hashCode and Float.hashCode
			// of each value.
			return java.util.Arrays.hashCode(new Object[] {getServerID(), getItemName(), getItemID(), getItemUrl(), getUrlType(), getItemPlaybackMode(), getIP(), getPort(), getLastPosition(), getDuration()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("PlaylistItem").append("{");
			// A null string field prints as "null", e.g.
			// "PlaylistItem{ServerID:null,...,Duration:1.5,}".
			b.append("ServerID:").append(getServerID()).append(",");
			b.append("ItemName:").append(getItemName()).append(",");
			b.append("ItemID:").append(getItemID()).append(",");
			b.append("ItemUrl:").append(getItemUrl()).append(",");
			b.append("UrlType:").append(getUrlType()).append(",");
			b.append("ItemPlaybackMode:").append(getItemPlaybackMode()).append(",");
			b.append("IP:").append(getIP()).append(",");
			b.append("Port:").append(getPort()).append(",");
			b.append("LastPosition:").append(getLastPosition()).append(",");
			b.append("Duration:").append(getDuration()).append(",");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Counts and indices are long; callers narrowing them to int must check the range. Equality
	 * and hashing carry no fields, as in Client. Safe to use from several threads; Get answers
	 * null for an index out of range.
	 */
	public static final class PlaylistManager extends Seq.Proxy {
		public PlaylistManager(Seq.Ref ref) { super(ref); }
		
		private final List<PlaylistItem> items = new ArrayList<>();
		
		public synchronized void Append(Obvatec.PlaylistItem item) { items.add(item); }
		
		public synchronized void Clear() { items.clear(); }
		
		public synchronized long Count() { return items.size(); }
		
		public synchronized long FindIndexByItemID(String itemID) {
			for (int i = 0; i < items.size(); i++) {
				if (Objects.equals(items.get(i).ItemID, itemID)) return i;
			}
			return -1;
		}
		
		public synchronized Obvatec.PlaylistItem Get(long index) { return index >= 0 && index < items.size() ? items.get((int) index) : null; }
		
		public native String GetJson();
		
		public native boolean Move(long from, long to);
		
		public synchronized boolean Remove(long index) {
			if (index < 0 || index >= items.size()) return false;
			items.remove((int) index);
			return true;
		}
		
		public native boolean Set(long index, Obvatec.PlaylistItem item);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof PlaylistManager)) {
				return false;
			}
			PlaylistManager that = (PlaylistManager)o;
			return true;
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("PlaylistManager").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Counts and indices are long like PlaylistManager's. Equality and hashing carry no fields, as
	 * in Client. The newest item comes first; every change is written to the database and told to
	 * the delegate.
	 */
	public static final class HistoryManager extends Seq.Proxy {
		private HistoryManager(Seq.Ref ref) { super(ref); }
		
		private final PlaylistManager items = new PlaylistManager(new Seq.Ref());
		private volatile ReloadViewDelegate delegate;
		
		void load(SQLiteDatabase d) {
			synchronized (items) {
				items.Clear();
				try (Cursor c = d.query("history", new String[] {"server_id", "name", "item_id", "url", "url_type", "ip", "port", "last_pos", "duration"}, null, null, null, null, "rowid DESC")) {
					while (c.moveToNext()) {
						PlaylistItem i = new PlaylistItem(new Seq.Ref());
						i.setServerID(c.getString(0));
						i.setItemName(c.getString(1));
						i.setItemID(c.getString(2));
						i.setItemUrl(c.getString(3));
						i.setUrlType(c.getLong(4));
						i.setIP(c.getString(5));
						i.setPort(c.getLong(6));
						i.setLastPosition(c.getFloat(7));
						i.setDuration(c.getFloat(8));
						items.Append(i);
					}
				}
			}
			reload(delegate);
		}
		
		/** Adds a copy of the item at the top, or updates the item with the same ItemID in place. */
		public void AddItem(Obvatec.PlaylistItem item) {
			synchronized (items) {
				long index = items.FindIndexByItemID(item.ItemID);
				PlaylistItem h = index == -1 ? new PlaylistItem(new Seq.Ref()) : items.Get(index);
				h.copy(item);
				if (index == -1) items.items.add(0, h);
				SQLiteDatabase d = db();
				if (d != null) {
					ContentValues v = new ContentValues();
					v.put("server_id", h.ServerID);
					v.put("name", h.ItemName);
					v.put("item_id", h.ItemID);
					v.put("url", h.ItemUrl);
					v.put("url_type", h.UrlType);
					v.put("ip", h.IP);
					v.put("port", h.Port);
					v.put("last_pos", h.LastPosition);
					v.put("duration", h.Duration);
					if (index == -1) d.insert("history", null, v);
					else d.update("history", v, "item_id = ?", new String[] {h.ItemID});
				}
			}
			reload(delegate);
		}
		
		public native void Append(Obvatec.PlaylistItem item);
		
		/** -2 when the item's server is among the discovered servers, -1 when it is not. */
		public long CheckHistoryItemAtIndexPlayable(long index) {
			PlaylistItem item = items.Get(index);
			return item != null && serverManager.getServerArray().FindIndexByServerID(item.ServerID) != -1 ? -2 : -1;
		}
		
		/** Removes every item, from the database too. */
		public void Clear() {
			synchronized (items) {
				items.Clear();
				SQLiteDatabase d = db();
				if (d != null) d.delete("history", null, null);
			}
			reload(delegate);
		}
		
		public native void ClearHistory();
		
		public long Count() { return items.Count(); }
		
		public long FindIndexByItemID(String itemID) { return items.FindIndexByItemID(itemID); }
		
		public Obvatec.PlaylistItem Get(long index) { return items.Get(index); }
		
		public native String GetJson();
		
		public native Obvatec.PlaylistManager GetPlaylist(long index);
		
		public native boolean Move(long from, long to);
		
		public boolean Remove(long index) {
			synchronized (items) {
				PlaylistItem item = items.Get(index);
				if (item == null) return false;
				items.Remove(index);
				SQLiteDatabase d = db();
				if (d != null) d.delete("history", "item_id = ?", new String[] {item.ItemID});
			}
			reload(delegate);
			return true;
		}
		
		public native boolean Set(long index, Obvatec.PlaylistItem item);
		
		/**
		 * The core calls ObvatecReloadView on the delegate, from any thread, whenever the history
		 * changes; it replaces the delegate set before.
		 */
		public void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate) { this.delegate = delegate; }
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof HistoryManager)) {
				return false;
			}
			HistoryManager that = (HistoryManager)o;
			return true;
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("HistoryManager").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Created by Obvatec.NewFileManager; holds separate lists for files and folders, and a
	 * playlist with one PlaylistItem per file, in the FileArray's order. RefreshPlaylist replaces
	 * the three at once. The setters nothing calls are not written.
	 */
	public static final class FileManagerStruct extends Seq.Proxy {
		private FileManagerStruct(Seq.Ref ref) { super(ref); }
		
		String DisplayName = "", FolderPath = "", IPAddress = "", ServerID = "";
		long Port;
		volatile FileInfoStructList FileArray = new FileInfoStructList(new Seq.Ref()), FolderArray = new FileInfoStructList(new Seq.Ref());
		private volatile PlaylistManager playlist = new PlaylistManager(new Seq.Ref());
		private volatile ReloadViewDelegate delegate;
		
		public String GetDownloadUrlForItem(Obvatec.FileInfoStruct item) { return serverUrl(IPAddress, Port, ServerID, "file", item.FilePath); }
		
		public String GetItemThumbnailUrl(Obvatec.FileInfoStruct item) { return serverUrl(IPAddress, Port, ServerID, "thumb", item.FilePath); }
		
		public Obvatec.PlaylistManager GetPlaylistManager() { return playlist; }
		
		/**
		 * Asks the server for the folder (a network call: run it off the UI thread), fills the
		 * lists and tells the delegate. False when the server can't be reached or refuses.
		 */
		public boolean RefreshPlaylist() {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (httpGet(serverUrl(IPAddress, Port, ServerID, "api/list", FolderPath), body) != 200) return false;
			FileInfoStructList folders = new FileInfoStructList(new Seq.Ref()), files = new FileInfoStructList(new Seq.Ref());
			PlaylistManager items = new PlaylistManager(new Seq.Ref());
			for (String line : new String(body.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
				String[] f = line.split("\t", -1);
				if (f.length < 7) continue;
				FileInfoStruct info = new FileInfoStruct(new Seq.Ref());
				info.IsDir = f[0].equals("d");
				info.ID = f[1];
				info.FilePath = f[2];
				info.FileName = f[3];
				info.FileSize = Long.parseLong(f[4]);
				info.ModTime = f[5];
				info.MediaInfo = f[6];
				if (info.IsDir) {
					folders.Append(info);
					continue;
				}
				files.Append(info);
				PlaylistItem item = new PlaylistItem(new Seq.Ref());
				item.setServerID(ServerID);
				item.setItemID(info.ID);
				item.setItemName(info.FileName);
				item.setItemUrl(info.FilePath);
				item.setIP(IPAddress);
				item.setPort(Port);
				if (!info.MediaInfo.isEmpty()) item.setDuration(Float.parseFloat(info.MediaInfo));
				items.Append(item);
			}
			FolderArray = folders;
			FileArray = files;
			playlist = items;
			reload(delegate);
			return true;
		}
		
		public void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate) { this.delegate = delegate; }
		
		public final String getDisplayName() { return DisplayName; }
		public final native void setDisplayName(String v);
		
		public final String getFolderPath() { return FolderPath; }
		public final native void setFolderPath(String v);
		
		public final String getIPAddress() { return IPAddress; }
		public final native void setIPAddress(String v);
		
		public final long getPort() { return Port; }
		public final native void setPort(long v);
		
		public final String getServerID() { return ServerID; }
		public final void setServerID(String v) { ServerID = v; }
		
		public final Obvatec.FileInfoStructList getFileArray() { return FileArray; }
		public final native void setFileArray(Obvatec.FileInfoStructList v);
		
		public final Obvatec.FileInfoStructList getFolderArray() { return FolderArray; }
		public final native void setFolderArray(Obvatec.FileInfoStructList v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof FileManagerStruct)) {
				return false;
			}
			FileManagerStruct that = (FileManagerStruct)o;
			// Compares the scalar fields with null-safe equals or ==, and the two lists through
			// their own equals.
			return ((this.getDisplayName()==null)?(that.getDisplayName()==null):this.getDisplayName().equals(that.getDisplayName()))&&((this.getFolderPath()==null)?(that.getFolderPath()==null):this.getFolderPath().equals(that.getFolderPath()))&&((this.getIPAddress()==null)?(that.getIPAddress()==null):this.getIPAddress().equals(that.getIPAddress()))&&this.getPort()==that.getPort()&&((this.getServerID()==null)?(that.getServerID()==null):this.getServerID().equals(that.getServerID()))&&((this.getFileArray()==null)?(that.getFileArray()==null):this.getFileArray().equals(that.getFileArray()))&&((this.getFolderArray()==null)?(that.getFolderArray()==null):this.getFolderArray().equals(that.getFolderArray()));
		}
		
		@Override public int hashCode() {
			// Hashing reads all seven fields, including both list proxies.
			return java.util.Arrays.hashCode(new Object[] {getDisplayName(), getFolderPath(), getIPAddress(), getPort(), getServerID(), getFileArray(), getFolderArray()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileManagerStruct").append("{");
			b.append("DisplayName:").append(getDisplayName()).append(",");
			b.append("FolderPath:").append(getFolderPath()).append(",");
			b.append("IPAddress:").append(getIPAddress()).append(",");
			b.append("Port:").append(getPort()).append(",");
			b.append("ServerID:").append(getServerID()).append(",");
			b.append("FileArray:").append(getFileArray()).append(",");
			b.append("FolderArray:").append(getFolderArray()).append(",");
			return b.append("}").toString();
		}
	}
	
	/**
	 * FileSize is a long and ModTime a string; ModTime is not parsed on the Java side, MediaInfo is
	 * the duration in seconds ("" when unknown). The fields are filled by
	 * FileManagerStruct.RefreshPlaylist; the setters, which nothing calls, are not written.
	 */
	public static final class FileInfoStruct extends Seq.Proxy {
		private FileInfoStruct(Seq.Ref ref) { super(ref); }
		
		String ID = "", FilePath = "", ModTime = "", FileName = "", MediaInfo = "";
		long FileSize;
		boolean IsDir, IsFileBroken;
		
		public final String getID() { return ID; }
		public final native void setID(String v);
		
		public final String getFilePath() { return FilePath; }
		public final native void setFilePath(String v);
		
		public final long getFileSize() { return FileSize; }
		public final native void setFileSize(long v);
		
		public final boolean getIsDir() { return IsDir; }
		public final native void setIsDir(boolean v);
		
		public final String getModTime() { return ModTime; }
		public final native void setModTime(String v);
		
		public final String getFileName() { return FileName; }
		public final native void setFileName(String v);
		
		public final String getMediaInfo() { return MediaInfo; }
		public final native void setMediaInfo(String v);
		
		public final boolean getIsFileBroken() { return IsFileBroken; }
		public final native void setIsFileBroken(boolean v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof FileInfoStruct)) {
				return false;
			}
			FileInfoStruct that = (FileInfoStruct)o;
			// Compares all eight fields: strings with null-safe equals, long and boolean values
			// with ==.
			return ((this.getID()==null)?(that.getID()==null):this.getID().equals(that.getID()))&&((this.getFilePath()==null)?(that.getFilePath()==null):this.getFilePath().equals(that.getFilePath()))&&this.getFileSize()==that.getFileSize()&&this.getIsDir()==that.getIsDir()&&((this.getModTime()==null)?(that.getModTime()==null):this.getModTime().equals(that.getModTime()))&&((this.getFileName()==null)?(that.getFileName()==null):this.getFileName().equals(that.getFileName()))&&((this.getMediaInfo()==null)?(that.getMediaInfo()==null):this.getMediaInfo().equals(that.getMediaInfo()))&&this.getIsFileBroken()==that.getIsFileBroken();
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {getID(), getFilePath(), getFileSize(), getIsDir(), getModTime(), getFileName(), getMediaInfo(), getIsFileBroken()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileInfoStruct").append("{");
			b.append("ID:").append(getID()).append(",");
			b.append("FilePath:").append(getFilePath()).append(",");
			b.append("FileSize:").append(getFileSize()).append(",");
			b.append("IsDir:").append(getIsDir()).append(",");
			b.append("ModTime:").append(getModTime()).append(",");
			b.append("FileName:").append(getFileName()).append(",");
			b.append("MediaInfo:").append(getMediaInfo()).append(",");
			b.append("IsFileBroken:").append(getIsFileBroken()).append(",");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Counts and indices are long. Equality and hashing carry no fields, as in Client. Get answers
	 * null for an index out of range. RefreshPlaylist fills a new list before it hands it out, and
	 * nothing changes it afterwards.
	 */
	public static final class FileInfoStructList extends Seq.Proxy {
		private FileInfoStructList(Seq.Ref ref) { super(ref); }
		
		private final List<FileInfoStruct> items = new ArrayList<>();
		
		public void Append(Obvatec.FileInfoStruct item) { items.add(item); }
		
		public native void Clear();
		
		public long Count() { return items.size(); }
		
		public Obvatec.FileInfoStruct Get(long index) { return index >= 0 && index < items.size() ? items.get((int) index) : null; }
		
		public native String GetJson();
		
		public native boolean Move(long from, long to);
		
		public native boolean Remove(long index);
		
		public native boolean Set(long index, Obvatec.FileInfoStruct item);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof FileInfoStructList)) {
				return false;
			}
			FileInfoStructList that = (FileInfoStructList)o;
			return true;
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileInfoStructList").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Equality and hashing carry no fields, as in Client. The passwords are kept by server ID, in
	 * the database too.
	 */
	public static final class PasswordManager extends Seq.Proxy {
		private PasswordManager(Seq.Ref ref) { super(ref); }
		
		final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());
		
		void load(SQLiteDatabase d) {
			passwords.clear();
			try (Cursor c = d.query("passwords", new String[] {"server_id", "password"}, null, null, null, null, null)) {
				while (c.moveToNext()) passwords.put(c.getString(0), c.getString(1));
			}
		}
		
		/**
		 * Asks the server at ipAddress:port with the password stored for serverID and returns its
		 * HTTP status (200 accepted, 401 password wanted or wrong), or -1 when it can't be
		 * reached. May be called from any thread.
		 */
		public long CheckServerPassword(String serverID, String ipAddress, long port) {
			return httpGet(serverUrl(ipAddress, port, serverID, "api/check", ""), null);
		}
		
		public void SetPasswordForServer(String serverID, String password) {
			passwords.put(serverID, password);
			SQLiteDatabase d = db();
			if (d == null) return;
			ContentValues v = new ContentValues();
			v.put("server_id", serverID);
			v.put("password", password);
			d.insertWithOnConflict("passwords", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof PasswordManager)) {
				return false;
			}
			PasswordManager that = (PasswordManager)o;
			return true;
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("PasswordManager").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * ServerPort and Life are long; no range is enforced on the Java side. Life is the number of
	 * seconds a discovered server stays listed without a new announcement. The setters nothing
	 * calls are not written.
	 */
	public static final class ServerItemStruct extends Seq.Proxy {
		private ServerItemStruct(Seq.Ref ref) { super(ref); }
		
		volatile String ServerID = "", DisplayName = "", SystemType = "", ServerIP = "";
		volatile long ServerPort, Life;
		volatile boolean IsManuallyAdded;
		
		public final String getServerID() { return ServerID; }
		public final native void setServerID(String v);
		
		public final String getDisplayName() { return DisplayName; }
		public final native void setDisplayName(String v);
		
		public final String getSystemType() { return SystemType; }
		public final native void setSystemType(String v);
		
		public final String getServerIP() { return ServerIP; }
		public final void setServerIP(String v) { ServerIP = v; }
		
		public final long getServerPort() { return ServerPort; }
		public final void setServerPort(long v) { ServerPort = v; }
		
		public final boolean getIsManuallyAdded() { return IsManuallyAdded; }
		public final native void setIsManuallyAdded(boolean v);
		
		public final long getLife() { return Life; }
		public final native void setLife(long v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof ServerItemStruct)) {
				return false;
			}
			ServerItemStruct that = (ServerItemStruct)o;
			// Compares all seven fields: strings with null-safe equals, the rest with ==.
			return ((this.getServerID()==null)?(that.getServerID()==null):this.getServerID().equals(that.getServerID()))&&((this.getDisplayName()==null)?(that.getDisplayName()==null):this.getDisplayName().equals(that.getDisplayName()))&&((this.getSystemType()==null)?(that.getSystemType()==null):this.getSystemType().equals(that.getSystemType()))&&((this.getServerIP()==null)?(that.getServerIP()==null):this.getServerIP().equals(that.getServerIP()))&&this.getServerPort()==that.getServerPort()&&this.getIsManuallyAdded()==that.getIsManuallyAdded()&&this.getLife()==that.getLife();
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {getServerID(), getDisplayName(), getSystemType(), getServerIP(), getServerPort(), getIsManuallyAdded(), getLife()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("ServerItemStruct").append("{");
			b.append("ServerID:").append(getServerID()).append(",");
			b.append("DisplayName:").append(getDisplayName()).append(",");
			b.append("SystemType:").append(getSystemType()).append(",");
			b.append("ServerIP:").append(getServerIP()).append(",");
			b.append("ServerPort:").append(getServerPort()).append(",");
			b.append("IsManuallyAdded:").append(getIsManuallyAdded()).append(",");
			b.append("Life:").append(getLife()).append(",");
			return b.append("}").toString();
		}
	}
	
	/**
	 * Counts and indices are long. Equality and hashing carry no fields, as in Client. Safe to use
	 * from several threads; Get answers null for an index out of range.
	 */
	public static final class ServerItemStructList extends Seq.Proxy {
		private ServerItemStructList(Seq.Ref ref) { super(ref); }
		
		private final List<ServerItemStruct> items = new ArrayList<>();
		
		public synchronized void Append(Obvatec.ServerItemStruct item) { items.add(item); }
		
		public synchronized void Clear() { items.clear(); }
		
		public synchronized long Count() { return items.size(); }
		
		public synchronized long FindIndexByServerID(String serverID) {
			for (int i = 0; i < items.size(); i++) {
				if (Objects.equals(items.get(i).ServerID, serverID)) return i;
			}
			return -1;
		}
		
		public synchronized Obvatec.ServerItemStruct Get(long index) { return index >= 0 && index < items.size() ? items.get((int) index) : null; }
		
		public native String GetJson();
		
		public native boolean Move(long from, long to);
		
		public synchronized boolean Remove(long index) {
			if (index < 0 || index >= items.size()) return false;
			items.remove((int) index);
			return true;
		}
		
		public native boolean Set(long index, Obvatec.ServerItemStruct item);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof ServerItemStructList)) {
				return false;
			}
			ServerItemStructList that = (ServerItemStructList)o;
			return true;
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("ServerItemStructList").append("{");
			return b.append("}").toString();
		}
	}
	
	/**
	 * ServerArray (the servers found by UDP discovery) and ManuallyAddedServerArray (the servers
	 * added by hand, kept in the database) are separate lists; the ManuallyAdded methods name
	 * only the second. The delegate is told of every change to either, from any thread. The
	 * setters nothing calls are not written.
	 */
	public static final class ServerManagerStruct extends Seq.Proxy {
		private ServerManagerStruct(Seq.Ref ref) { super(ref); }
		
		private final ServerItemStructList ServerArray = new ServerItemStructList(new Seq.Ref());
		private final ServerItemStructList ManuallyAddedServerArray = new ServerItemStructList(new Seq.Ref());
		private volatile ReloadViewDelegate delegate;
		private DatagramSocket socket;
		
		void load(SQLiteDatabase d) {
			synchronized (ManuallyAddedServerArray) {
				ManuallyAddedServerArray.Clear();
				try (Cursor c = d.query("servers", new String[] {"server_id", "name", "ip", "port"}, null, null, null, null, "rowid")) {
					while (c.moveToNext()) {
						ServerItemStruct s = NewServerItemStruct();
						s.ServerID = c.getString(0);
						s.DisplayName = c.getString(1);
						s.ServerIP = c.getString(2);
						s.ServerPort = c.getLong(3);
						s.IsManuallyAdded = true;
						ManuallyAddedServerArray.Append(s);
					}
				}
			}
			reload(delegate);
		}
		
		/** Writes the hand-added servers to the database, replacing what it held. */
		private void saveManual() {
			SQLiteDatabase d = db();
			if (d == null) return;
			synchronized (ManuallyAddedServerArray) {
				d.beginTransaction();
				try {
					d.delete("servers", null, null);
					for (ServerItemStruct s : ManuallyAddedServerArray.items) {
						ContentValues v = new ContentValues();
						v.put("server_id", s.ServerID);
						v.put("name", s.DisplayName);
						v.put("ip", s.ServerIP);
						v.put("port", s.ServerPort);
						d.insert("servers", null, v);
					}
					d.setTransactionSuccessful();
				} finally {
					d.endTransaction();
				}
			}
		}
		
		/** Adds a server by hand; one without a server ID gets "<IP>:<port>" as its ID. */
		public void AppendManuallyAddedServerItem(Obvatec.ServerItemStruct item) {
			item.IsManuallyAdded = true;
			if (item.ServerID == null || item.ServerID.isEmpty()) item.ServerID = item.ServerIP + ":" + item.ServerPort;
			ManuallyAddedServerArray.Append(item);
			saveManual();
			reload(delegate);
		}
		
		/** Forgets the hand-added servers, the passwords and the history, in the database too. */
		public void ClearAllData() {
			ManuallyAddedServerArray.Clear();
			saveManual();
			passwordManager.passwords.clear();
			SQLiteDatabase d = db();
			if (d != null) d.delete("passwords", null, null);
			historyManager.Clear();
			reload(delegate);
		}
		
		/**
		 * New server items come from here, since ServerItemStruct's constructor is private.
		 */
		public Obvatec.ServerItemStruct NewServerItemStruct() { return new ServerItemStruct(new Seq.Ref()); }
		
		public void RemoveManuallyAddedServerItemAtIndex(long index) {
			if (!ManuallyAddedServerArray.Remove(index)) return;
			saveManual();
			reload(delegate);
		}
		
		public void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate) { this.delegate = delegate; }
		
		/**
		 * Listens, on a daemon thread, on the UDP port obvatec.discovery.port (a system property,
		 * default 25378) for the servers' announcements. Does nothing when already listening.
		 */
		public synchronized void StartUDPListener() {
			if (socket != null) return;
			final DatagramSocket s;
			try {
				s = new DatagramSocket(Integer.parseInt(System.getProperty("obvatec.discovery.port", "25378")));
				s.setSoTimeout(1000);
			} catch (IOException e) {
				Log.e(TAG, "StartUDPListener", e);
				return;
			}
			socket = s;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					listen(s);
				}
			}, "obvatec-discovery");
			t.setDaemon(true);
			t.start();
		}
		
		/** Stops listening and forgets the discovered servers. */
		public synchronized void StopUDPListener() {
			if (socket == null) return;
			synchronized (ServerArray) {
				socket.close();
				socket = null;
				ServerArray.Clear();
			}
			reload(delegate);
		}
		
		private void listen(DatagramSocket s) {
			byte[] buf = new byte[1500];
			long tick = System.currentTimeMillis();
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					announced(s, new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\t", -1), p.getAddress().getHostAddress());
				} catch (SocketTimeoutException e) {
					// no announcement within a second
				} catch (IOException e) {
					break; // closed by StopUDPListener
				}
				if (System.currentTimeMillis() - tick >= 1000) {
					tick = System.currentTimeMillis();
					age();
				}
			}
		}
		
		/** "obvatec", server ID, display name, system type, HTTP port; anything else is ignored. */
		private void announced(DatagramSocket s, String[] f, String ip) {
			if (f.length < 5 || !f[0].equals("obvatec") || f[1].isEmpty()) return;
			long port;
			try {
				port = Long.parseLong(f[4].trim());
			} catch (NumberFormatException e) {
				return;
			}
			boolean changed;
			synchronized (ServerArray) {
				if (s.isClosed()) return;
				long i = ServerArray.FindIndexByServerID(f[1]);
				ServerItemStruct item = i == -1 ? NewServerItemStruct() : ServerArray.Get(i);
				changed = i == -1 || !item.DisplayName.equals(f[2]) || !item.SystemType.equals(f[3]) || !item.ServerIP.equals(ip) || item.ServerPort != port;
				item.ServerID = f[1];
				item.DisplayName = f[2];
				item.SystemType = f[3];
				item.ServerIP = ip;
				item.ServerPort = port;
				item.Life = SERVER_LIFE;
				if (i == -1) ServerArray.Append(item);
			}
			if (changed) reload(delegate);
		}
		
		/** Called about once a second: servers whose Life runs out are removed. */
		private void age() {
			boolean changed = false;
			synchronized (ServerArray) {
				for (long i = ServerArray.Count() - 1; i >= 0; i--) {
					ServerItemStruct item = ServerArray.Get(i);
					if (--item.Life <= 0) changed = ServerArray.Remove(i);
				}
			}
			if (changed) reload(delegate);
		}
		
		public final Obvatec.ServerItemStructList getServerArray() { return ServerArray; }
		public final native void setServerArray(Obvatec.ServerItemStructList v);
		
		public final Obvatec.ServerItemStructList getManuallyAddedServerArray() { return ManuallyAddedServerArray; }
		public final native void setManuallyAddedServerArray(Obvatec.ServerItemStructList v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof ServerManagerStruct)) {
				return false;
			}
			ServerManagerStruct that = (ServerManagerStruct)o;
			// Compares the two lists through their own equals.
			return ((this.getServerArray()==null)?(that.getServerArray()==null):this.getServerArray().equals(that.getServerArray()))&&((this.getManuallyAddedServerArray()==null)?(that.getManuallyAddedServerArray()==null):this.getManuallyAddedServerArray().equals(that.getManuallyAddedServerArray()));
		}
		
		@Override public int hashCode() {
			return java.util.Arrays.hashCode(new Object[] {getServerArray(), getManuallyAddedServerArray()});
		}
		
		@Override public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("ServerManagerStruct").append("{");
			b.append("ServerArray:").append(getServerArray()).append(",");
			b.append("ManuallyAddedServerArray:").append(getManuallyAddedServerArray()).append(",");
			return b.append("}").toString();
		}
	}
}
