package tv.obvatec.bambimediaplayer.players;

import tv.obvatec.bambimediaplayer.players.exoPlayer.Channel;

/**
 * A live-TV screen, as its channel and signal lists drive it.
 */
public interface ILivePlayer {
    /** One digit of a channel number; the number dialed so far is played after a pause. */
    void dialChannel(int number);

    /** Stores the channel so the next start reopens it. */
    void setChannelId(String channelId);

    String getChannelId();

    /** Switches to the channel, from its first signal. */
    void resetChannel(String channelId);

    void changeChannel(Channel channel);

    void channelIdUp();

    void channelIdDown();

    /** Plays the channel's signal at index. */
    void resetSignal(int index);

    /** Starts again from the channel's first signal. */
    void retrySignal();

    /** Takes the signal at index as the source; false when there is none. */
    boolean reloadPlayUri(int index);

    /** Takes the next signal as the source; false when there is none. */
    boolean reloadPlayUri();

    void showPlaylist();
}
