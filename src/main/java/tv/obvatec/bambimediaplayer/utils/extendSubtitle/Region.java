package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

/**
 * A caption region. SRT carries none, so it holds nothing yet.
 */
public class Region {
}
