/*
 * Holds one subtitle cue: text, timing, style and region.
 */
package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

public class Caption {
    public String content = "";
    public Time start;
    public Time end;
    public Style style;
    public Region region;
}
