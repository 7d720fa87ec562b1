// Stands in for the Track class of the app's ijkplayer build: a track id and name, and for a
// subtitle its local file and the address it came from. Serializable, as it travels in Intents.
package tv.danmaku.ijk.media.player;

import java.io.Serializable;

public class Track implements Serializable {
    private final int id;
    private final String name;
    private final String url;
    private final String remoteUrl;

    public Track(int id, String name) {
        this(id, name, null, null);
    }

    public Track(int id, String name, String url, String remoteUrl) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.remoteUrl = remoteUrl;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
