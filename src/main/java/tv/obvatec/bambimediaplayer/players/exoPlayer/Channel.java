/*
 * Immutable value for one row of the channel list, holding its type, id, display name and index as
 * strings set once in the constructor.
 */
package tv.obvatec.bambimediaplayer.players.exoPlayer;

/**
 * A row of the live-TV channel list: type "catetory" (a heading) or "stream" (a channel).
 */
public class Channel {
    private final String type;
    private final String channelId;
    private final String displayName;
    /**
     * The channel number is kept as text; nothing here parses or checks it.
     */
    private final String channelIndex;

    public Channel(String type, String channelId, String displayName, String channelIndex) {
        this.type = type;
        this.channelId = channelId;
        this.displayName = displayName;
        this.channelIndex = channelIndex;
    }

    public String getType() {
        return type;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getChannelIndex() {
        return channelIndex;
    }
}
