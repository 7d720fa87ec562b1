package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

/**
 * A caption style. SRT carries none, so it holds nothing yet.
 */
public class Style {
}
