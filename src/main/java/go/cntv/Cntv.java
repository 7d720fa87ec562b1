package go.cntv;

import go.Seq;

import java.util.Arrays;

/**
 * Holds only static members; the private constructor and abstract modifier together keep it from
 * being instantiated.
 */
public abstract class Cntv {
    static {
        // Seq.touch() runs before init() so the shared Seq runtime's static setup is done before
        // this package registers its natives.
        Seq.touch();
        init();
    }

    private Cntv() {
    }

    private static native void init();

    /**
     * Empty on purpose: calling it forces this class to load, which runs the static block exactly
     * once.
     */
    public static void touch() {
    }

    /**
     * The constructor is private, so instances only come from the native side wrapped in a
     * Seq.Ref; every getter and setter reads or writes native state.
     */
    public static final class LivePlaybackStruct extends Seq.Proxy {
        private LivePlaybackStruct(final Seq.Ref ref) {
            super(ref);
        }

        public final native String getError();

        public final native void setError(final String error);

        public final native String getChannelID();

        public final native void setChannelID(final String channelID);

        public final native String getChannelName();

        public final native void setChannelName(final String channelName);

        /**
         * The struct also holds an ordered list of PlaybackUrlStruct, addressed by 64-bit long
         * indices through Get, Set, Move, Remove and Count.
         */
        public native void Append(final PlaybackUrlStruct playbackUrlStruct);

        public native boolean Move(final long from, final long to);

        public native boolean Remove(final long idx);

        public native boolean Set(final long idx, final PlaybackUrlStruct playbackUrlStruct);

        public native PlaybackUrlStruct Get(final long idx);

        public native long Count();

        public native void Clear();

        public native String GetJson();

        public native byte[] MarshalJSON() throws Exception;

        /**
         * Compares only Error, ChannelID and ChannelName, so two structs with different URL lists
         * but the same three strings are equal; a null field equals only null.
         */
        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (!(obj instanceof LivePlaybackStruct))) {
                return false;
            }
            final LivePlaybackStruct that = (LivePlaybackStruct) obj;

            boolean _Error_this_equal = false;
            final String _Errorthis = getError();
            final String _Errorthat = that.getError();
            _Error_this_equal = (_Errorthis == null) ? (_Errorthat == null) : _Errorthis.equals(_Errorthat);

            boolean _ChannelID_this_equal = false;
            final String _ChannelIDthis = getChannelID();
            final String _ChannelIDthat = that.getChannelID();
            _ChannelID_this_equal = (_ChannelIDthis == null) ? (_ChannelIDthat == null) : _ChannelIDthis.equals(_ChannelIDthat);

            boolean _ChannelName_this_equal = false;
            final String _ChannelNamethis = getChannelName();
            final String _ChannelNamethat = that.getChannelName();
            _ChannelName_this_equal = (_ChannelNamethis == null) ? (_ChannelNamethat == null) : _ChannelNamethis.equals(_ChannelNamethat);
            return _Error_this_equal && _ChannelID_this_equal && _ChannelName_this_equal;
        }

        @Override
        public int hashCode() {
            // The hash is built from live native values, so calling a setter changes it; don't
            // mutate an instance while it sits in a hash-based collection.
            return Arrays.hashCode(new Object[]{getError(), getChannelID(), getChannelName()});
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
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

        public final native String getUrlType();

        public final native void setUrlType(final String urlType);

        public final native String getUrl();

        public final native void setUrl(final String url);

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
            return _UrlType_this_equal && _Url_this_equal;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{getUrlType(), getUrl()});
        }

        @Override
        public String toString() {
            // Every field is followed by a comma, e.g. "PlaybackUrlStruct{UrlType:a,Url:b,}", and
            // a null field prints as "null".
            final StringBuilder b = new StringBuilder();
            b.append("PlaybackUrlStruct").append("{");
            b.append("UrlType:").append(getUrlType()).append(",");
            b.append("Url:").append(getUrl()).append(",");
            return b.append("}").toString();
        }
    }

    public static native String GetCNTV(final String cntvtv);

    public static native LivePlaybackStruct GetPlaybackStruct(final String cntvtv);
}
