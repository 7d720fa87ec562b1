package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

import java.util.TreeMap;

/**
 * A parsed subtitle file. captions is keyed by start time in ms, so its values come in time order.
 */
public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<>();

    /**
     * Adds a caption under its start time; a caption with the same start goes 1 ms later in the
     * key so that neither is lost.
     */
    public void addCaption(Caption caption) {
        int key = caption.start.mseconds;
        while (captions.containsKey(key))
            key++;
        captions.put(key, caption);
    }
}
