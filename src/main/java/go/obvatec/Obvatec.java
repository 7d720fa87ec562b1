package go.obvatec;

import go.Seq;

/**
 * Bindings to a native library: each nested class wraps a Seq.Ref to an object held on the native
 * side, and nearly every member is a native call.
 */
public abstract class Obvatec {
	static {
		// Seq.touch runs first so the Seq class is initialised before this package's own native
		// init is called.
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
	
	static private native void init();
	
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
	 * Each call returns a new Java proxy for a native object; nothing on the Java side caches it.
	 */
	public static native Obvatec.Client GetClientInstance();
	
	public static native Obvatec.HistoryManager GetHistoryManager();
	
	public static native Obvatec.PasswordManager GetPasswordManager();
	
	public static native Obvatec.ServerManagerStruct GetServerManager();
	
	public static native Obvatec.SettingsManager GetSettingsManager();
	
	/**
	 * No range check on the port or the strings happens on the Java side; the values go straight
	 * to native code.
	 */
	public static native Obvatec.FileManagerStruct NewFileManager(String serverID, String ipAddress, String folderPath, long port);
	
	/**
	 * Implemented in Java and passed to a SetReloadViewDelegate method, so native code can call
	 * back into Java.
	 */
	public static interface ReloadViewDelegate {
		public void ObvatecReloadView();
	}
	
	/**
	 * Wraps a delegate that came from the native side; calling ObvatecReloadView on it goes back
	 * into native code.
	 */
	private static final class proxyReloadViewDelegate extends Seq.Proxy implements Obvatec.ReloadViewDelegate {
		proxyReloadViewDelegate(Seq.Ref ref) { super(ref); }
		
		public native void ObvatecReloadView();
	}
	
	/**
	 * Holds no fields on the Java side, so equals, hashCode and toString have nothing to compare
	 * or print. No Java code here calls the private constructor; instances come from native calls.
	 */
	public static final class Client extends Seq.Proxy {
		private Client(Seq.Ref ref) { super(ref); }
		
		public native boolean OpenDatabase(String dbPath);
		
		public native void SetTemporaryFolder(String tempFolder);
		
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
	 * The getter reads native state on every call, and the setter writes through at once.
	 */
	public static final class SettingsManager extends Seq.Proxy {
		private SettingsManager(Seq.Ref ref) { super(ref); }
		
		public native String GetClientID();
		
		public native void SaveToDB();
		
		public final native boolean getAutoPlayNextVideo();
		public final native void setAutoPlayNextVideo(boolean v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof SettingsManager)) {
				return false;
			}
			SettingsManager that = (SettingsManager)o;
			// Two settings proxies are equal when their AutoPlayNextVideo values match, even if
			// they wrap different native objects.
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
	 * Every field lives natively; each getter is a native read, and each setter changes the
	 * wrapped object directly.
	 */
	public static final class PlaylistItem extends Seq.Proxy {
		private PlaylistItem(Seq.Ref ref) { super(ref); }
		
		/**
		 * The quality, profile and convertMode arguments line up with the VideoQuality, Profile
		 * and VideoConvert constant groups above.
		 */
		public native String GetLiveTranscodingUrl(long quality, long profile, long convertMode, long startTime);
		
		public native String GetPlaybackUrl();
		
		public native String GetSubtitle();
		
		public native String GetThumbnailUrl();
		
		public final native String getServerID();
		public final native void setServerID(String v);
		
		public final native String getItemName();
		public final native void setItemName(String v);
		
		public final native String getItemID();
		public final native void setItemID(String v);
		
		public final native String getItemUrl();
		public final native void setItemUrl(String v);
		
		public final native long getUrlType();
		public final native void setUrlType(long v);
		
		public final native String getItemPlaybackMode();
		public final native void setItemPlaybackMode(String v);
		
		public final native String getIP();
		public final native void setIP(String v);
		
		public final native long getPort();
		public final native void setPort(long v);
		
		/**
		 * LastPosition and Duration are floats and are compared exactly in equals.
		 */
		public final native float getLastPosition();
		public final native void setLastPosition(float v);
		
		public final native float getDuration();
		public final native void setDuration(float v);
		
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
			// of each value; each call makes ten native reads.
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
	 * and hashing carry no fields, as in Client.
	 */
	public static final class PlaylistManager extends Seq.Proxy {
		private PlaylistManager(Seq.Ref ref) { super(ref); }
		
		public native void Append(Obvatec.PlaylistItem item);
		
		public native void Clear();
		
		public native long Count();
		
		public native long FindIndexByItemID(String itemID);
		
		public native Obvatec.PlaylistItem Get(long index);
		
		public native String GetJson();
		
		public native boolean Move(long from, long to);
		
		public native boolean Remove(long index);
		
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
	 * in Client.
	 */
	public static final class HistoryManager extends Seq.Proxy {
		private HistoryManager(Seq.Ref ref) { super(ref); }
		
		public native void AddItem(Obvatec.PlaylistItem item);
		
		public native void Append(Obvatec.PlaylistItem item);
		
		public native long CheckHistoryItemAtIndexPlayable(long index);
		
		public native void Clear();
		
		public native void ClearHistory();
		
		public native long Count();
		
		public native long FindIndexByItemID(String itemID);
		
		public native Obvatec.PlaylistItem Get(long index);
		
		public native String GetJson();
		
		public native Obvatec.PlaylistManager GetPlaylist(long index);
		
		public native boolean Move(long from, long to);
		
		public native boolean Remove(long index);
		
		public native boolean Set(long index, Obvatec.PlaylistItem item);
		
		/**
		 * The delegate is handed to native code, which can later call ObvatecReloadView on it.
		 */
		public native void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate);
		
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
	 * Created by Obvatec.NewFileManager; holds separate lists for files and folders.
	 */
	public static final class FileManagerStruct extends Seq.Proxy {
		private FileManagerStruct(Seq.Ref ref) { super(ref); }
		
		public native String GetDownloadUrlForItem(Obvatec.FileInfoStruct item);
		
		public native String GetItemThumbnailUrl(Obvatec.FileInfoStruct item);
		
		public native Obvatec.PlaylistManager GetPlaylistManager();
		
		public native boolean RefreshPlaylist();
		
		public native void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate);
		
		public final native String getDisplayName();
		public final native void setDisplayName(String v);
		
		public final native String getFolderPath();
		public final native void setFolderPath(String v);
		
		public final native String getIPAddress();
		public final native void setIPAddress(String v);
		
		public final native long getPort();
		public final native void setPort(long v);
		
		public final native String getServerID();
		public final native void setServerID(String v);
		
		public final native Obvatec.FileInfoStructList getFileArray();
		public final native void setFileArray(Obvatec.FileInfoStructList v);
		
		public final native Obvatec.FileInfoStructList getFolderArray();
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
			// Hashing reads all seven fields natively, including both list proxies.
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
	 * FileSize is a long and ModTime a string; neither is parsed on the Java side.
	 */
	public static final class FileInfoStruct extends Seq.Proxy {
		private FileInfoStruct(Seq.Ref ref) { super(ref); }
		
		public final native String getID();
		public final native void setID(String v);
		
		public final native String getFilePath();
		public final native void setFilePath(String v);
		
		public final native long getFileSize();
		public final native void setFileSize(long v);
		
		public final native boolean getIsDir();
		public final native void setIsDir(boolean v);
		
		public final native String getModTime();
		public final native void setModTime(String v);
		
		public final native String getFileName();
		public final native void setFileName(String v);
		
		public final native String getMediaInfo();
		public final native void setMediaInfo(String v);
		
		public final native boolean getIsFileBroken();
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
	 * Counts and indices are long. Equality and hashing carry no fields, as in Client.
	 */
	public static final class FileInfoStructList extends Seq.Proxy {
		private FileInfoStructList(Seq.Ref ref) { super(ref); }
		
		public native void Append(Obvatec.FileInfoStruct item);
		
		public native void Clear();
		
		public native long Count();
		
		public native Obvatec.FileInfoStruct Get(long index);
		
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
	 * Equality and hashing carry no fields, as in Client.
	 */
	public static final class PasswordManager extends Seq.Proxy {
		private PasswordManager(Seq.Ref ref) { super(ref); }
		
		/**
		 * Returns a long code whose meaning is set natively; flags goes to native code unchanged.
		 */
		public native long CheckServerPassword(String serverID, String password, long flags);
		
		public native void SetPasswordForServer(String serverID, String password);
		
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
	 * ServerPort and Life are long; no range is enforced on the Java side.
	 */
	public static final class ServerItemStruct extends Seq.Proxy {
		private ServerItemStruct(Seq.Ref ref) { super(ref); }
		
		public final native String getServerID();
		public final native void setServerID(String v);
		
		public final native String getDisplayName();
		public final native void setDisplayName(String v);
		
		public final native String getSystemType();
		public final native void setSystemType(String v);
		
		public final native String getServerIP();
		public final native void setServerIP(String v);
		
		public final native long getServerPort();
		public final native void setServerPort(long v);
		
		public final native boolean getIsManuallyAdded();
		public final native void setIsManuallyAdded(boolean v);
		
		public final native long getLife();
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
	 * Counts and indices are long. Equality and hashing carry no fields, as in Client.
	 */
	public static final class ServerItemStructList extends Seq.Proxy {
		private ServerItemStructList(Seq.Ref ref) { super(ref); }
		
		public native void Append(Obvatec.ServerItemStruct item);
		
		public native void Clear();
		
		public native long Count();
		
		public native long FindIndexByServerID(String serverID);
		
		public native Obvatec.ServerItemStruct Get(long index);
		
		public native String GetJson();
		
		public native boolean Move(long from, long to);
		
		public native boolean Remove(long index);
		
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
	 * ServerArray and ManuallyAddedServerArray are separate lists; the ManuallyAdded methods name
	 * only the second.
	 */
	public static final class ServerManagerStruct extends Seq.Proxy {
		private ServerManagerStruct(Seq.Ref ref) { super(ref); }
		
		public native void AppendManuallyAddedServerItem(Obvatec.ServerItemStruct item);
		
		public native void ClearAllData();
		
		/**
		 * New server items come from here, since ServerItemStruct's constructor is private and no
		 * Java code here calls it.
		 */
		public native Obvatec.ServerItemStruct NewServerItemStruct();
		
		public native void RemoveManuallyAddedServerItemAtIndex(long index);
		
		public native void SetReloadViewDelegate(Obvatec.ReloadViewDelegate delegate);
		
		/**
		 * Start and stop are separate native calls; nothing on the Java side tracks whether the
		 * listener is running.
		 */
		public native void StartUDPListener();
		
		public native void StopUDPListener();
		
		public final native Obvatec.ServerItemStructList getServerArray();
		public final native void setServerArray(Obvatec.ServerItemStructList v);
		
		public final native Obvatec.ServerItemStructList getManuallyAddedServerArray();
		public final native void setManuallyAddedServerArray(Obvatec.ServerItemStructList v);
		
		@Override public boolean equals(Object o) {
			if (o == null || !(o instanceof ServerManagerStruct)) {
				return false;
			}
			ServerManagerStruct that = (ServerManagerStruct)o;
			// Compares the two lists through their own equals, each read natively on every call.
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
