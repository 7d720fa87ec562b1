package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

/**
 * A caption time in milliseconds.
 */
public class Time {
    public int mseconds;

    /**
     * From an SRT time "hh:mm:ss,mmm", e.g. "01:02:03,004" gives 3723004. A malformed value
     * throws NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public Time(String srtTime) {
        String[] p = srtTime.trim().split("[:,]");
        mseconds = Integer.parseInt(p[0]) * 3600000 + Integer.parseInt(p[1]) * 60000
                + Integer.parseInt(p[2]) * 1000 + Integer.parseInt(p[3]);
    }

    /**
     * Back to "hh:mm:ss,mmm".
     */
    public String getSrtTime() {
        return String.format("%02d:%02d:%02d,%03d", mseconds / 3600000, mseconds / 60000 % 60,
                mseconds / 1000 % 60, mseconds % 1000);
    }
}
