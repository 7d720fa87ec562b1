package go.downloader;

import go.Seq;
import go.obvatec.Obvatec;

import java.util.Arrays;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public abstract class Downloader {
    static {
        Seq.touch();
        // Obvatec is touched before init() so its static block has run before these natives are
        // registered; GetPlaylist hands back a Obvatec.PlaylistManager.
        go.obvatec.Obvatec.touch();
        init();
    }

    private Downloader() {
    }

    private static native void init();

    public static void touch() {
    }

    /**
     * Implemented on the Java side and passed to DownloadManager.SetReloadViewDelegate; index and
     * count are 64-bit longs.
     */
    public interface ReloadViewDelegate {
        void InsertRow(final long index, final long count);

        void RemoveRow(final long index, final long count);

        void RefreshCells();
    }

    /**
     * Wraps a delegate that lives on the native side; it is private, so it is only created from a
     * Seq.Ref and never by callers.
     */
    private static final class proxyReloadViewDelegate extends Seq.Proxy implements ReloadViewDelegate {
        proxyReloadViewDelegate(final Seq.Ref ref) {
            super(ref);
        }

        public native void InsertRow(final long index, final long count);

        public native void RemoveRow(final long index, final long count);

        public native void RefreshCells();
    }

    public interface CountChangedDelegate {
        void CountChanged();
    }

    private static final class proxyCountChangedDelegate extends Seq.Proxy implements CountChangedDelegate {
        proxyCountChangedDelegate(final Seq.Ref ref) {
            super(ref);
        }

        public native void CountChanged();
    }

    /**
     * Exposes no fields, only Get and Set, so equals, hashCode and toString have nothing to
     * compare or print.
     */
    public static final class TAtomBool extends Seq.Proxy {
        private TAtomBool(final Seq.Ref ref) {
            super(ref);
        }

        public native boolean Get();

        public native void Set(final boolean update);

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof TAtomBool))) {
                return false;
            }
            final TAtomBool that = (TAtomBool) obj;

            // Any TAtomBool equals any other TAtomBool, whatever value each holds.
            return true;
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode of an empty array is 1, so every instance hashes to 1.
            return Arrays.hashCode(new Object[]{});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("TAtomBool").append("{");
            return b.append("}").toString();
        }
    }

    /**
     * The constructor is private; obtain the instance through the static GetDownloadManager.
     */
    public static final class DownloadManager extends Seq.Proxy {
        private DownloadManager(final Seq.Ref ref) {
            super(ref);
        }

        public final native String getDownloadFolderPath();

        public final native void setDownloadFolderPath(final String DownloadFolderPath);

        public native boolean OpenDatabase(final String dbpath);

        public native go.obvatec.Obvatec.PlaylistManager GetPlaylist();

        public final native DownloadTaskList getDownloadingList();

        public final native void setDownloadingList(final DownloadTaskList DownloadingList);

        public final native DownloadTaskList getDoneList();

        public final native void setDoneList(final DownloadTaskList DoneList);

        public native void SetReloadViewDelegate(final ReloadViewDelegate reloadViewDelegate);

        public native void SetCountChangedDelegate(final CountChangedDelegate countChangedDelegate);

        public native void Start();

        public native void Stop();

        /**
         * Reports its result as a boolean and declares no exception.
         */
        public native boolean CreateDownloadTask(final String url, final String fileName, final String savePath, final String thumbnailSavePath, final String serverID);

        /**
         * Tasks are addressed by the same ID string that DownloadTask.getID returns and
         * DownloadTaskList.FindIndexByID looks up.
         */
        public native void ResumeDownloadTask(final String idstring);

        public native void PauseDownloadTask(final String idstring);

        public native void RemoveDownloadTask(final String idstring);

        /**
         * The two lists are compared with DownloadTaskList.equals, which is true for any two
         * non-null lists, so in effect only the folder path and whether each list is null decide
         * the result.
         */
        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadManager))) {
                return false;
            }
            final DownloadManager that = (DownloadManager) obj;

            boolean _DownloadFolderPath_this_equal = false;
            final String _DownloadFolderPaththis = getDownloadFolderPath();
            final String _DownloadFolderPaththat = that.getDownloadFolderPath();
            _DownloadFolderPath_this_equal = (_DownloadFolderPaththis == null) ? (_DownloadFolderPaththat == null) : _DownloadFolderPaththis.equals(_DownloadFolderPaththat);

            boolean _DownloadingList_this_equal = false;
            final DownloadTaskList _DownloadingListthis = getDownloadingList();
            final DownloadTaskList _DownloadingListthat = that.getDownloadingList();
            _DownloadingList_this_equal = (_DownloadingListthis == null) ? (_DownloadingListthat == null) : _DownloadingListthis.equals(_DownloadingListthat);

            boolean _DoneList_this_equal = false;
            final DownloadTaskList _DoneListthis = getDoneList();
            final DownloadTaskList _DoneListthat = that.getDoneList();
            _DoneList_this_equal = (_DoneListthis == null) ? (_DoneListthat == null) : _DoneListthis.equals(_DoneListthat);
            return _DownloadFolderPath_this_equal && _DownloadingList_this_equal && _DoneList_this_equal;
        }

        @Override
        public int hashCode() {
            // Each non-null list contributes hash 1, so only the folder path and the nullness of
            // each list change this value.
            return Arrays.hashCode(new Object[]{getDownloadFolderPath(), getDownloadingList(), getDoneList()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadManager").append("{");
            b.append("DownloadFolderPath:").append(getDownloadFolderPath()).append(",");
            b.append("DownloadingList:").append(getDownloadingList()).append(",");
            b.append("DoneList:").append(getDoneList()).append(",");
            return b.append("}").toString();
        }
    }

    /**
     * An ordered list of tasks addressed by 64-bit long indices; Move, Remove and Set return a
     * boolean and declare no exception.
     */
    public static final class DownloadTaskList extends Seq.Proxy {
        private DownloadTaskList(final Seq.Ref ref) {
            super(ref);
        }

        public native void Append(final DownloadTask downloadTask);

        public native long FindIndexByID(final String idstring);

        public native boolean Move(final long from, final long to);

        public native boolean Remove(final long idx);

        public native boolean Set(final long idx, final DownloadTask downloadTask);

        public native DownloadTask Get(final long idx);

        public native long Count();

        public native void Clear();

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadTaskList))) {
                return false;
            }
            final DownloadTaskList that = (DownloadTaskList) obj;

            // Contents are never compared, so any two DownloadTaskList instances are equal.
            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadTaskList").append("{");
            return b.append("}").toString();
        }
    }

    /**
     * The constructor is private; tasks come from the native side, for instance through
     * DownloadTaskList.Get.
     */
    public static final class DownloadTask extends Seq.Proxy {
        private DownloadTask(final Seq.Ref ref) {
            super(ref);
        }

        public final native String getID();

        public final native void setID(final String ID);

        public final native String getUrl();

        public final native void setUrl(final String Url);

        public final native String getFileName();

        public final native void setFileName(final String FileName);

        public final native long getFullSize();

        public final native void setFullSize(final long FullSize);

        public final native long getBytesTransferred();

        public final native void setBytesTransferred(final long BytesTransferred);

        public final native boolean getFinished();

        public final native void setFinished(final boolean Finished);

        public final native String getSavePath();

        public final native void setSavePath(final String SavePath);

        public final native String getThumbnailSavePath();

        public final native void setThumbnailSavePath(final String ThumbnailSavePath);

        public final native long getError();

        public final native void setError(final long Error);

        public final native String getErrorString();

        public final native void setErrorString(final String ErrorString);

        public final native String getServerID();

        public final native void setServerID(final String ServerID);

        public final native boolean getPaused();

        public final native void setPaused(final boolean Paused);

        public final native boolean getIsDownloading();

        public final native void setIsDownloading(final boolean IsDownloading);

        public native String GetThumbnailUrl();

        public native double Progress();

        public native long FileSize();

        public native long GetBytesTransferred();

        public native boolean IsComplete();

        public native double BytesTransferdPerSecond();

        /**
         * Compares all thirteen fields, including BytesTransferred, Paused and IsDownloading, so a
         * running task stops equalling an earlier read of itself as soon as any of these changes.
         */
        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof DownloadTask))) {
                return false;
            }
            final DownloadTask that = (DownloadTask) obj;

            boolean _ID_this_equal = false;
            final String _IDthis = getID();
            final String _IDthat = that.getID();
            _ID_this_equal = (_IDthis == null) ? (_IDthat == null) : _IDthis.equals(_IDthat);

            boolean _Url_this_equal = false;
            final String _Urlthis = getUrl();
            final String _Urlthat = that.getUrl();
            _Url_this_equal = (_Urlthis == null) ? (_Urlthat == null) : _Urlthis.equals(_Urlthat);

            boolean _FileName_this_equal = false;
            final String _FileNamethis = getFileName();
            final String _FileNamethat = that.getFileName();
            _FileName_this_equal = (_FileNamethis == null) ? (_FileNamethat == null) : _FileNamethis.equals(_FileNamethat);

            final boolean _FullSize_this_equal = getFullSize() == that.getFullSize();
            final boolean _BytesTransferred_this_equal = getBytesTransferred() == that.getBytesTransferred();
            final boolean _Finished_this_equal = getFinished() == that.getFinished();

            boolean _SavePath_this_equal = false;
            final String _SavePaththis = getSavePath();
            final String _SavePaththat = that.getSavePath();
            _SavePath_this_equal = (_SavePaththis == null) ? (_SavePaththat == null) : _SavePaththis.equals(_SavePaththat);

            boolean _ThumbnailSavePath_this_equal = false;
            final String _ThumbnailSavePaththis = getThumbnailSavePath();
            final String _ThumbnailSavePaththat = that.getThumbnailSavePath();
            _ThumbnailSavePath_this_equal = (_ThumbnailSavePaththis == null) ? (_ThumbnailSavePaththat == null) : _ThumbnailSavePaththis.equals(_ThumbnailSavePaththat);

            final boolean _Error_this_equal = getError() == that.getError();

            boolean _ErrorString_this_equal = false;
            final String _ErrorStringthis = getErrorString();
            final String _ErrorStringthat = that.getErrorString();
            _ErrorString_this_equal = (_ErrorStringthis == null) ? (_ErrorStringthat == null) : _ErrorStringthis.equals(_ErrorStringthat);

            boolean _ServerID_this_equal = false;
            final String _ServerIDthis = getServerID();
            final String _ServerIDthat = that.getServerID();
            _ServerID_this_equal = (_ServerIDthis == null) ? (_ServerIDthat == null) : _ServerIDthis.equals(_ServerIDthat);

            final boolean _Paused_this_equal = getPaused() == that.getPaused();
            final boolean _IsDownloading_this_equal = getIsDownloading() == that.getIsDownloading();
            return _ID_this_equal && _Url_this_equal && _FileName_this_equal && _FullSize_this_equal && _BytesTransferred_this_equal && _Finished_this_equal && _SavePath_this_equal && _ThumbnailSavePath_this_equal && _Error_this_equal && _ErrorString_this_equal && _ServerID_this_equal && _Paused_this_equal && _IsDownloading_this_equal;
        }

        @Override
        public int hashCode() {
            // Long and boolean fields are autoboxed into the array, and the hash moves as
            // BytesTransferred grows.
            return Arrays.hashCode(new Object[]{getID(), getUrl(), getFileName(), getFullSize(), getBytesTransferred(), getFinished(), getSavePath(), getThumbnailSavePath(), getError(), getErrorString(), getServerID(), getPaused(), getIsDownloading()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DownloadTask").append("{");
            b.append("ID:").append(getID()).append(",");
            b.append("Url:").append(getUrl()).append(",");
            b.append("FileName:").append(getFileName()).append(",");
            b.append("FullSize:").append(getFullSize()).append(",");
            b.append("BytesTransferred:").append(getBytesTransferred()).append(",");
            b.append("Finished:").append(getFinished()).append(",");
            b.append("SavePath:").append(getSavePath()).append(",");
            b.append("ThumbnailSavePath:").append(getThumbnailSavePath()).append(",");
            b.append("Error:").append(getError()).append(",");
            b.append("ErrorString:").append(getErrorString()).append(",");
            b.append("ServerID:").append(getServerID()).append(",");
            b.append("Paused:").append(getPaused()).append(",");
            b.append("IsDownloading:").append(getIsDownloading()).append(",");
            return b.append("}").toString();
        }
    }

    /**
     * 最大同时下载数
     */
    public static native long getMaxDownloadCount();

    public static native void setMaxDownloadCount(final long MaxDownloadCount);

    public static native DownloadManager GetDownloadManager();

    /**
     * Numeric error codes use the same long type as DownloadTask.getError and setError; 0 is
     * NoError.
     */
    public static final long NoError = 0;

    public static final long UnknownError = 1;

    public static final long NotEnoughSpaceError = 2;

    public static final long AuthFailError = 3;

    public static final long CanNotConnectToServerError = 4;

    public static final long UrlFormatError = 5;

    /**
     * Paired with UrlFormatError (5).
     */
    public static final java.lang.String UrlFormatErrorString = "Url Format Error";

    public static final long CanNotSaveFileError = 6;

    /**
     * Paired with CanNotSaveFileError (6).
     */
    public static final java.lang.String CanNotSaveFileErrorString = "Can not save file";

    /**
     * Has no numeric counterpart among the codes above.
     */
    public static final java.lang.String NoResponseErrorString = "No Response";

    public static final java.lang.String DoneTag = "Done";

    public static final java.lang.String DownloadingTag = "Downloading";
}
