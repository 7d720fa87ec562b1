// Stands in for the online subtitle search service that go.subtitle.Subtitle's SubtitleManager
// (SearchSubtitle) and SubtitlePackage (RefreshItemList) ask. Each folder of the directory given to
// start (stubs/subtitles) is a package: package.properties (title, language) and its subtitle files.
//   GET /search?q=words      -> [{"title":..,"format":"ass,srt","language":..,"url":"<base>/package?id=<folder>"},..]
//                               the packages whose title holds every search word, or whose words all are in the search
//   GET /package?id=<folder> -> [{"url":"<base>/files/<folder>/<file>","size":"<bytes>","title":"<file>"},..]
//   GET /files/<folder>/<file> -> the file
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class SubtitleService {
    private static final String INFO = "package.properties";
    private static HttpServer server;

    private SubtitleService() {}

    /** Starts (or restarts) the service on 127.0.0.1:port over the packages in dir; returns the port. */
    public static synchronized int start(int port, final File dir) throws IOException {
        stop();
        server = Http.start(port, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath(), base = Http.base(ex);
                JSONArray found = new JSONArray();
                if (path.equals("/search")) {
                    Set<String> q = words(Http.query(ex, "q"));
                    for (File p : list(dir, true)) {
                        Properties info = new Properties();
                        try (Reader r = new InputStreamReader(new FileInputStream(new File(p, INFO)), "UTF-8")) {
                            info.load(r);
                        }
                        Set<String> title = words(info.getProperty("title"));
                        if (!title.containsAll(q) && !q.containsAll(title)) {
                            continue;
                        }
                        Set<String> formats = new TreeSet<String>();
                        for (File f : list(p, false)) {
                            formats.add(f.getName().substring(f.getName().lastIndexOf('.') + 1));
                        }
                        found.put(Http.obj("title", info.getProperty("title"), "format", String.join(",", formats),
                                "language", info.getProperty("language"), "url", base + "/package?id=" + p.getName()));
                    }
                } else if (path.equals("/package")) {
                    for (File f : list(new File(dir, Http.query(ex, "id")), false)) {
                        found.put(Http.obj("url", base + "/files/" + f.getParentFile().getName() + "/" + f.getName(),
                                "size", String.valueOf(f.length()), "title", f.getName()));
                    }
                } else {
                    File f = new File(dir, path.replaceFirst("^/files/", ""));
                    if (path.startsWith("/files/") && f.isFile()) {
                        Http.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                    } else {
                        Http.error(ex, 404, "not found: " + path);
                    }
                    return;
                }
                Http.json(ex, found);
            }
        });
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The package folders (dirs true) or a package's subtitle files, by name. */
    private static List<File> list(File dir, boolean dirs) {
        List<File> out = new ArrayList<File>();
        File[] all = dir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            if (f.isDirectory() == dirs && !f.getName().equals(INFO)) {
                out.add(f);
            }
        }
        Collections.sort(out);
        return out;
    }

    /** The lower-case words of s (letters and digits). */
    private static Set<String> words(String s) {
        Set<String> w = new HashSet<String>(Arrays.asList(s.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        w.remove("");
        return w;
    }
}
