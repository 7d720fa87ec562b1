package go.subtitle;

import go.Seq;

import java.util.Arrays;

public abstract class Subtitle  {
    static { Seq.touch(); init(); }
    /**
     * Empty on purpose: calling it only forces this class's static initializer to run.
     */
    public static void touch() {}
    
    private Subtitle() {}  // Prevent subclassing.
    
    private static native void  init();
    
    public static native SubtitleManager GetSubtitleManager();
    
    /**
     * The fields live on the native side and each getter reads the current value, so nothing is
     * held in Java fields.
     */
    public static final class SubtitleItem extends Seq.Proxy {
        private SubtitleItem(Seq.Ref ref) { super(ref); }
        
        public native long DownloadSubtitleToPath(String path);
        
        
        public final native String getSize();
        public final native void setSize(String v);
        
        public final native String getTitle();
        public final native void setTitle(String v);
        
        public final native String getUrl();
        public final native void setUrl(String v);
        

        /**
         * Equal only when Url, Size and Title all match; two nulls count as equal, null against
         * non-null does not.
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
         * Hashes exactly the fields equals compares, so equal items hash alike. A setter call
         * changes the hash, so do not mutate an item while it sits in a hash-based collection.
         */
        public int hashCode() {
            return java.util.Arrays.hashCode(new Object[]{
                getUrl(),
                getSize(),
                getTitle()
            });
        }
        
        /**
         * Produces e.g. SubtitleItem{Url:u,Size:s,Title:t,} with a comma after the last field;
         * null fields print as null.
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
    
    public static final class SubtitlePackage extends Seq.Proxy {
        private SubtitlePackage(Seq.Ref ref) { super(ref); }
        
        public native void Append(SubtitleItem item);
        
        public native void Clear();
        
        public native long Count();
        
        public native SubtitleItem Get(long index);
        
        public native String GetJson();
        
        public native boolean Move(long from, long to);
        
        public native long RefreshItemList();
        
        public native boolean Remove(long indexOfItem);
        
        public native boolean Set(long index, SubtitleItem item);
        
        
        public final native String getFormat();
        public final native void setFormat(String v);
        
        public final native String getLanguage();
        public final native void setLanguage(String v);
        
        public final native String getTitle();
        public final native void setTitle(String v);
        
        public final native String getUrl();
        public final native void setUrl(String v);
        

        /**
         * Compares only Title, Format, Language and Url; the item list is not consulted, so
         * packages holding different items can still be equal.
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
         * Same four fields as equals, so equal packages hash alike; setters change the hash as
         * well.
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
    
    public static final class SubtitleManager extends Seq.Proxy {
        private SubtitleManager(Seq.Ref ref) { super(ref); }
        
        
        public native void Append(SubtitlePackage item);
        
        public native void Clear();
        
        public native long Count();
        
        public native SubtitlePackage Get(long index);
        
        public native String GetJson();
        
        public native boolean Move(long from, long to);
        
        public native boolean Remove(long indexOfItem);
        
        public native long SearchSubtitle(String title);
        
        public native boolean Set(long index, SubtitlePackage item);
        

        /**
         * Any two SubtitleManager instances compare equal, because no state is compared.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof SubtitleManager)) {
                return false;
            }
            SubtitleManager that = (SubtitleManager)o;
            return true;
        }
        
        /**
         * Arrays.hashCode of an empty array is always 1, so every manager hashes the same, which
         * stays consistent with equals.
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
