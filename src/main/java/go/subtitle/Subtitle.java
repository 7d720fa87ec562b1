/*
 * Searches an HTTP subtitle service by title and keeps the results in memory as a two-level list.
 * The one shared manager holds the packages from the last search, and each package can fetch its
 * own list of downloadable items from its url. SearchSubtitle and RefreshItemList work the same
 * way: each clears its list, calls the get helper, parses a JSON array and rebuilds the list, so a
 * failed call leaves the list empty and returns -1. A search has to run before a package refresh,
 * because a package only gets its url from the search answer. All three types keep their fields as
 * plain Java state and compare and hash by those fields.
 */
package go.subtitle;

import go.Seq;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public abstract class Subtitle  {
    static { Seq.touch(); init(); }
    public static void touch() {}
    
    private Subtitle() {}  // Prevent subclassing.
    
    private static void  init() {}
    
    /**
     * Created during class initialization, after the static block, so the lists it holds are
     * shared by every caller and each new search replaces them for all of them.
     */
    private static final SubtitleManager manager = new SubtitleManager(new Seq.Ref());
    
    /** Returns the one shared manager; it keeps the results of the last search. */
    public static SubtitleManager GetSubtitleManager() { return manager; }
    
    /** GETs url from the subtitle service and returns the body; a status other than 200 throws. */
    private static String get(String url) throws IOException {
        // openConnection does not contact the server yet; the request is sent on the first
        // getResponseCode call.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, 5 s to connect and 10 s between reads, so an
        // unanswering service fails with an exception instead of blocking, and the callers turn
        // that into -1.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            // The message carries the status and url, but callers catch every exception and only
            // return -1.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
            // The \A delimiter (start of input) makes next() return the whole stream as one token,
            // decoded as UTF-8.
            Scanner sc = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            // An empty body has no token, so hasNext guards next() and an empty string is
            // returned, which the callers' JSON parsing then rejects.
            String body = sc.hasNext() ? sc.next() : "";
            sc.close();
            return body;
        } finally {
            // Runs on both the returning and the throwing path, so the connection is released
            // either way.
            c.disconnect();
        }
    }
    
    /**
     * The fields are plain Java fields, empty strings until set; each getter reads the current
     * value.
     */
    public static final class SubtitleItem extends Seq.Proxy {
        private SubtitleItem(Seq.Ref ref) { super(ref); }
        
        /**
         * These start as empty strings, but the setters accept null, which equals and hashCode
         * both allow for.
         */
        private String size = "", title = "", url = "";
        
        public native long DownloadSubtitleToPath(String path);
        
        
        public final String getSize() { return size; }
        public final void setSize(String v) { size = v; }
        
        public final String getTitle() { return title; }
        public final void setTitle(String v) { title = v; }
        
        public final String getUrl() { return url; }
        public final void setUrl(String v) { url = v; }
        

        /**
         * Two items are equal when url, size and title all match, with null equal only to null;
         * the Seq.Proxy reference is not compared.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SubtitleItem)) {
                return false;
            }
            SubtitleItem that = (SubtitleItem)o;
            String thisUrl = this.getUrl();
            String thatUrl = that.getUrl();
            boolean urlEquals = (thisUrl == null) ? (thatUrl == null) : thisUrl.equals(thatUrl);
            
            String thisSize = this.getSize();
            String thatSize = that.getSize();
            boolean sizeEquals = (thisSize == null) ? (thatSize == null) : thisSize.equals(thatSize);
            
            String thisTitle = this.getTitle();
            String thatTitle = that.getTitle();
            boolean titleEquals = (thisTitle == null) ? (thatTitle == null) : thisTitle.equals(thatTitle);
            
            return urlEquals &&
                sizeEquals &&
                titleEquals;
        }
        
        /**
         * Hashes the same three fields that equals compares, so equal items hash alike.
         */
        public int hashCode() {
            return java.util.Arrays.hashCode(new Object[]{
                getUrl(),
                getSize(),
                getTitle()
            });
        }
        
        /**
         * Gives, for example, SubtitleItem{Url:u,Size:s,Title:t,}, with the trailing comma kept.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SubtitleItem").append("{");
                b.append("Url:").append(getUrl()).append(",");
                b.append("Size:").append(getSize()).append(",");
                b.append("Title:").append(getTitle()).append(",");
            return b.append("}").toString();
        }
    }
    
    /**
     * A search result with its title, format, language and url, plus the items fetched from that
     * url; the items list starts empty and is filled only by RefreshItemList or Append.
     */
    public static final class SubtitlePackage extends Seq.Proxy {
        private SubtitlePackage(Seq.Ref ref) { super(ref); }
        
        private String format = "", language = "", title = "", url = "";
        private final ArrayList<SubtitleItem> items = new ArrayList<SubtitleItem>();
        
        public void Append(SubtitleItem item) { items.add(item); }
        
        public void Clear() { items.clear(); }
        
        public long Count() { return items.size(); }
        
        /**
         * The long index is cast to int, and an index outside 0..Count()-1 throws
         * IndexOutOfBoundsException.
         */
        public SubtitleItem Get(long index) { return items.get((int) index); }
        
        public native String GetJson();
        
        public native boolean Move(long from, long to);
        
        /**
         * Replaces the items with the package's file list, which GET on the package's Url
         * answers as [{"url":..,"size":..,"title":..},..]. Returns the number of items, or -1
         * (and no items) when the service can't be asked.
         */
        public long RefreshItemList() {
            // Clearing first means old and new items are never mixed, and the list stays empty
            // while the request runs.
            Clear();
            try {
                // Uses this package's url field as it stands; a url that was never set is empty,
                // the URL constructor throws on it, and the method returns -1.
                JSONArray a = new JSONArray(get(url));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    SubtitleItem item = new SubtitleItem(new Seq.Ref());
                    // url is required: getString throws when the key is missing and the whole list
                    // is dropped, while size and title fall back to empty strings through
                    // optString.
                    item.setUrl(o.getString("url"));
                    item.setSize(o.optString("size"));
                    item.setTitle(o.optString("title"));
                    Append(item);
                }
                // For example, an answer with two objects gives two items and returns 2, and an
                // empty array returns 0, unlike the -1 of a failure.
                return Count();
            } catch (Exception e) {
                // Cleared again because a bad entry can throw after earlier items were appended;
                // with three entries where the third lacks url, the first two are dropped too.
                Clear();
                return -1;
            }
        }
        
        public native boolean Remove(long indexOfItem);
        
        public native boolean Set(long index, SubtitleItem item);
        
        
        public final String getFormat() { return format; }
        public final void setFormat(String v) { format = v; }
        
        public final String getLanguage() { return language; }
        public final void setLanguage(String v) { language = v; }
        
        public final String getTitle() { return title; }
        public final void setTitle(String v) { title = v; }
        
        public final String getUrl() { return url; }
        public final void setUrl(String v) { url = v; }
        

        /**
         * Equal when title, format, language and url all match; the item lists are not compared,
         * so packages with different fetched items can still be equal.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SubtitlePackage)) {
                return false;
            }
            SubtitlePackage that = (SubtitlePackage)o;
            String thisTitle = this.getTitle();
            String thatTitle = that.getTitle();
            boolean titleEquals = (thisTitle == null) ? (thatTitle == null) : thisTitle.equals(thatTitle);
            
            String thisFormat = this.getFormat();
            String thatFormat = that.getFormat();
            boolean formatEquals = (thisFormat == null) ? (thatFormat == null) : thisFormat.equals(thatFormat);
            
            String thisLanguage = this.getLanguage();
            String thatLanguage = that.getLanguage();
            boolean languageEquals = (thisLanguage == null) ? (thatLanguage == null) : thisLanguage.equals(thatLanguage);
            
            String thisUrl = this.getUrl();
            String thatUrl = that.getUrl();
            boolean urlEquals = (thisUrl == null) ? (thatUrl == null) : thisUrl.equals(thatUrl);
            
            return titleEquals &&
                formatEquals &&
                languageEquals &&
                urlEquals;
        }
        
        /**
         * Hashes the same four fields as equals and leaves out the items.
         */
        public int hashCode() {
            return java.util.Arrays.hashCode(new Object[]{
                getTitle(),
                getFormat(),
                getLanguage(),
                getUrl()
            });
        }
        
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SubtitlePackage").append("{");
                b.append("Title:").append(getTitle()).append(",");
                b.append("Format:").append(getFormat()).append(",");
                b.append("Language:").append(getLanguage()).append(",");
                b.append("Url:").append(getUrl()).append(",");
            return b.append("}").toString();
        }
    }
    
    /**
     * Owns the package list of the shared search results; its constructor is private, and the
     * outer class's static field is the one place it is created.
     */
    public static final class SubtitleManager extends Seq.Proxy {
        private SubtitleManager(Seq.Ref ref) { super(ref); }
        
        private final ArrayList<SubtitlePackage> packages = new ArrayList<SubtitlePackage>();
        
        public void Append(SubtitlePackage item) { packages.add(item); }
        
        public void Clear() { packages.clear(); }
        
        public long Count() { return packages.size(); }
        
        /**
         * As in SubtitlePackage.Get, the index is cast to int and must lie in 0..Count()-1.
         */
        public SubtitlePackage Get(long index) { return packages.get((int) index); }
        
        public native String GetJson();
        
        public native boolean Move(long from, long to);
        
        public native boolean Remove(long indexOfItem);
        
        /**
         * Replaces the packages with those the subtitle service (system property
         * subtitle.service.url) finds for GET /search?q=title, answered as
         * [{"title":..,"format":..,"language":..,"url":..},..]. Returns the number of packages,
         * or -1 (and no packages) when the service can't be asked.
         */
        public long SearchSubtitle(String title) {
            // Cleared before the request, so a failed search also drops the previous results.
            Clear();
            try {
                // The base comes from the system property, with a local default. The title is
                // URL-encoded as UTF-8, so "a b&c" is sent as q=a+b%26c, and a null title makes
                // encode throw, which returns -1.
                JSONArray a = new JSONArray(get(System.getProperty("subtitle.service.url", "http://127.0.0.1:25381")
                        + "/search?q=" + URLEncoder.encode(title, "UTF-8")));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // Each package gets a fresh Seq.Ref and an empty item list, which stays empty
                    // until RefreshItemList is called on it.
                    SubtitlePackage p = new SubtitlePackage(new Seq.Ref());
                    p.setTitle(o.optString("title"));
                    p.setFormat(o.optString("format"));
                    p.setLanguage(o.optString("language"));
                    // url is the only required key here as well: one missing url aborts the whole
                    // search with -1, while the other fields default to empty.
                    p.setUrl(o.getString("url"));
                    Append(p);
                }
                return Count();
            } catch (Exception e) {
                // Removes packages appended before a failing entry, so the list is either complete
                // or empty.
                Clear();
                return -1;
            }
        }
        
        public native boolean Set(long index, SubtitlePackage item);
        

        /**
         * The class has no fields to compare, so any two SubtitleManager objects are equal
         * whatever packages they hold.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SubtitleManager)) {
                return false;
            }
            SubtitleManager that = (SubtitleManager)o;
            return true;
        }
        
        /**
         * Hashes an empty array, giving one constant value for all managers, which agrees with
         * equals.
         */
        public int hashCode() {
            return java.util.Arrays.hashCode(new Object[]{
                
            });
        }
        
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SubtitleManager").append("{");
            return b.append("}").toString();
        }
        
    }
}
