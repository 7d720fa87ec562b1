/*
 * startAll keeps the LAN server in the static lan field that stopAll stops, so stopAll needs
 * startAll to have run first. The four fixed ports run from 25379 to 25382.
 */
package tv.obvatec.bambimediaplayer;

import java.io.File;
import java.io.IOException;

import stubs.LanMediaServer;
import stubs.LiveTvService;
import stubs.SubtitleService;
import stubs.UpdateService;

/**
 * Starts the stand-in services from stubs/ on this machine, at the addresses the app's settings
 * name by default.
 */
public final class Services {
    public static LanMediaServer lan;

    public static void startAll() throws IOException {
        lan = LanMediaServer.start(new File("stubs/media"), System.getProperty("start.password"), "lan-1", "Media PC", "linux", 25379);
        LiveTvService.start(25380);
        SubtitleService.start(25381, new File("stubs/subtitles"));
        // start.update sets the version the update service offers, and defaults to the app's own
        // VERSION_CODE.
        UpdateService.start(25382, Integer.getInteger("start.update", BuildConfig.VERSION_CODE), "1.2.6", "Faster start-up.", "http://127.0.0.1:25382/app.apk");
    }

    public static void stopAll() {
        lan.stop();
        LiveTvService.stop();
        SubtitleService.stop();
        UpdateService.stop();
    }
}
