package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

/**
 * A subtitle file that can't be parsed at all.
 */
public class FatalParsingException extends Exception {
}
