/*
 * Looks up a live channel's playback addresses over HTTP and returns them as a LivePlaybackStruct
 * that holds a list of PlaybackUrlStruct entries. GetPlaybackStruct builds the request URL, get
 * runs the blocking fetch on a separate thread and waits for it, and the JSON answer is copied
 * field by field into the structs. Failures never propagate to the caller; they end up as text in
 * the struct's Error field. The structs keep their data in ordinary Java fields, so their getters,
 * setters, Append, Get, Count and Clear work in plain Java.
 */
package go.cntv;

import go.Seq;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Holds only static members and nested types; the abstract modifier and the private constructor
 * keep it from being instantiated.
 */
public abstract class Cntv {
    static {
        // Seq.touch() loads the shared Seq runtime first; init() has nothing to set up.
        Seq.touch();
        init();
    }

    private Cntv() {
    }

    private static void init() {
    }

    public static void touch() {
    }

    /**
     * The constructor is private, so instances only come from GetPlaybackStruct; the fields are
     * plain Java fields, empty strings until set.
     */
    public static final class LivePlaybackStruct extends Seq.Proxy {
        private LivePlaybackStruct(final Seq.Ref ref) {
            super(ref);
        }

        /**
         * Starting at "" means a getter returns null only after a setter was given null; equals
         * still handles that case.
         */
        private String error = "", channelID = "", channelName = "";
        private final ArrayList<PlaybackUrlStruct> urls = new ArrayList<PlaybackUrlStruct>();

        public final String getError() {
            return error;
        }

        public final void setError(final String error) {
            this.error = error;
        }

        public final String getChannelID() {
            return channelID;
        }

        public final void setChannelID(final String channelID) {
            this.channelID = channelID;
        }

        public final String getChannelName() {
            return channelName;
        }

        public final void setChannelName(final String channelName) {
            this.channelName = channelName;
        }

        /**
         * The struct also holds an ordered list of PlaybackUrlStruct, addressed by 64-bit long
         * indices through Get and Count. Set, Move and Remove stay native: nothing calls them.
         */
        public void Append(final PlaybackUrlStruct playbackUrlStruct) {
            urls.add(playbackUrlStruct);
        }

        public native boolean Move(final long from, final long to);

        public native boolean Remove(final long idx);

        public native boolean Set(final long idx, final PlaybackUrlStruct playbackUrlStruct);

        /**
         * The long index is narrowed with an int cast, so a value past the int range wraps, for
         * example 4294967296 becomes 0, and ArrayList.get throws IndexOutOfBoundsException for
         * anything outside 0..Count()-1.
         */
        public PlaybackUrlStruct Get(final long idx) {
            return urls.get((int) idx);
        }

        /**
         * Widens the ArrayList size to long, matching the 64-bit indices that Get takes.
         */
        public long Count() {
            return urls.size();
        }

        public void Clear() {
            urls.clear();
        }

        public native String GetJson();

        public native byte[] MarshalJSON() throws Exception;

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof LivePlaybackStruct))) {
                return false;
            }
            final LivePlaybackStruct that = (LivePlaybackStruct) obj;

            boolean _Error_this_equal = false;
            final String _Errorthis = getError();
            final String _Errorthat = that.getError();
            // Null-safe comparison: two null fields count as equal, and a null on one side only
            // counts as different.
            _Error_this_equal = (_Errorthis == null) ? (_Errorthat == null) : _Errorthis.equals(_Errorthat);

            boolean _ChannelID_this_equal = false;
            final String _ChannelIDthis = getChannelID();
            final String _ChannelIDthat = that.getChannelID();
            _ChannelID_this_equal = (_ChannelIDthis == null) ? (_ChannelIDthat == null) : _ChannelIDthis.equals(_ChannelIDthat);

            boolean _ChannelName_this_equal = false;
            final String _ChannelNamethis = getChannelName();
            final String _ChannelNamethat = that.getChannelName();
            _ChannelName_this_equal = (_ChannelNamethis == null) ? (_ChannelNamethat == null) : _ChannelNamethis.equals(_ChannelNamethat);
            // The URL list takes no part in equality, so two structs for the same channel with
            // different URLs compare equal.
            return _Error_this_equal && _ChannelID_this_equal && _ChannelName_this_equal;
        }

        @Override
        public int hashCode() {
            // The hash is built from the current field values, so calling a setter changes it; don't
            // mutate an instance while it sits in a hash-based collection.
            return Arrays.hashCode(new Object[]{getError(), getChannelID(), getChannelName()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            // Produces text such as LivePlaybackStruct{Error:,ChannelID:cctv1,ChannelName:News,},
            // including the trailing comma; the URL list is left out.
            b.append("LivePlaybackStruct").append("{");
            b.append("Error:").append(getError()).append(",");
            b.append("ChannelID:").append(getChannelID()).append(",");
            b.append("ChannelName:").append(getChannelName()).append(",");
            return b.append("}").toString();
        }
    }

    public static final class PlaybackUrlStruct extends Seq.Proxy {
        private PlaybackUrlStruct(final Seq.Ref ref) {
            super(ref);
        }

        /**
         * Both start as "", so a struct filled by GetPlaybackStruct has type "" when the JSON
         * entry has no "type" key.
         */
        private String urlType = "", url = "";

        public final String getUrlType() {
            return urlType;
        }

        public final void setUrlType(final String urlType) {
            this.urlType = urlType;
        }

        public final String getUrl() {
            return url;
        }

        public final void setUrl(final String url) {
            this.url = url;
        }

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof PlaybackUrlStruct))) {
                return false;
            }
            final PlaybackUrlStruct that = (PlaybackUrlStruct) obj;

            boolean _UrlType_this_equal = false;
            final String _UrlTypethis = getUrlType();
            final String _UrlTypethat = that.getUrlType();
            _UrlType_this_equal = (_UrlTypethis == null) ? (_UrlTypethat == null) : _UrlTypethis.equals(_UrlTypethat);

            boolean _Url_this_equal = false;
            final String _Urlthis = getUrl();
            final String _Urlthat = that.getUrl();
            _Url_this_equal = (_Urlthis == null) ? (_Urlthat == null) : _Urlthis.equals(_Urlthat);
            // Equal only when both the type and the address match, each compared null-safely.
            return _UrlType_this_equal && _Url_this_equal;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, so equal structs give equal
            // hashes.
            return Arrays.hashCode(new Object[]{getUrlType(), getUrl()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("PlaybackUrlStruct").append("{");
            b.append("UrlType:").append(getUrlType()).append(",");
            b.append("Url:").append(getUrl()).append(",");
            return b.append("}").toString();
        }
    }

    public static native String GetCNTV(final String cntvtv);

    /**
     * Asks the live-TV service (system property cntv.service.url) for GET /channel?id=channelID,
     * which answers {"name":..,"urls":[{"type":..,"url":..},..]}. Never throws: on any failure
     * Error is set and the URL list is empty.
     */
    public static LivePlaybackStruct GetPlaybackStruct(final String channelID) {
        // ChannelID is set before the request, so the caller can still tell which channel a failed
        // lookup was for.
        final LivePlaybackStruct s = new LivePlaybackStruct(new Seq.Ref());
        s.setChannelID(channelID);
        try {
            // The base URL defaults to a loopback port when the property is unset. The ID is
            // form-encoded as UTF-8, so "a b" is sent as id=a+b.
            final JSONObject o = new JSONObject(get(System.getProperty("cntv.service.url", "http://127.0.0.1:25380")
                    + "/channel?id=" + URLEncoder.encode(channelID, "UTF-8")));
            // optString yields "" when "name" is missing, while getJSONArray throws when "urls" is
            // missing, so only the list is required.
            s.setChannelName(o.optString("name"));
            final JSONArray urls = o.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++) {
                final PlaybackUrlStruct u = new PlaybackUrlStruct(new Seq.Ref());
                u.setUrlType(urls.getJSONObject(i).optString("type"));
                // getString throws when an entry has no "url", which abandons the whole lookup,
                // whereas a missing "type" becomes "".
                u.setUrl(urls.getJSONObject(i).getString("url"));
                s.Append(u);
            }
        } catch (Exception e) {
            // Entries appended before the failure are discarded, so the caller gets either every
            // URL or none.
            s.Clear();
            // String.valueOf gives the exception class and message, for example
            // "java.io.IOException: HTTP 404: not found".
            s.setError(String.valueOf(e));
        }
        return s;
    }

    /**
     * GETs url on a worker thread, so that it may be called from the UI thread (as the live screens
     * do), and returns its body; a status other than 200 throws with the status and body.
     */
    private static String get(final String url) throws IOException {
        // A one-element array lets the anonymous Runnable hand back either the body String or the
        // IOException, since it cannot assign a local of this method.
        final Object[] result = new Object[1];
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = fetch(url);
                } catch (IOException e) {
                    result[0] = e;
                }
            }
        }, "cntv-http");
        t.start();
        try {
            // join makes get block until the fetch ends, and it also makes the worker's write to
            // result[0] visible here.
            t.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, then reports the wait as an
            // IOException so callers handle a single exception type.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (result[0] instanceof IOException) {
            throw (IOException) result[0];
        }
        return (String) result[0];
    }

    private static String fetch(final String url) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 5 seconds to connect and 10 seconds between reads; a timeout surfaces as an IOException,
        // which get rethrows.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            final int code = c.getResponseCode();
            // A non-200 reply is read from the error stream so its body can go into the exception
            // message; that stream may be null, which the next check covers.
            final InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
            String body = "";
            if (in != null) {
                // The \A delimiter makes the Scanner return the whole stream as a single token; an
                // empty body has no token and becomes "".
                final Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = sc.hasNext() ? sc.next() : "";
                sc.close();
            }
            if (code != 200) {
                throw new IOException("HTTP " + code + ": " + body);
            }
            return body;
        } finally {
            // Runs on both the return path and the throw path, so the connection is released
            // either way.
            c.disconnect();
        }
    }
}
