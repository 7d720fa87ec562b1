package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the LAN media server: the desktop program that shares a folder with the player
 * (go.obvatec.Obvatec's protocol). It announces itself by UDP about once a second to
 * 127.0.0.1:<obvatec.discovery.port> ("obvatec", ID, name, system type, HTTP port, tab separated)
 * and answers HTTP on 127.0.0.1: /api/check, /api/list (folders and video files of a folder,
 * folders first), /file (with Range), /thumb (the .png/.jpg beside a video, else a gray
 * placeholder), /subtitle (the .srt beside a video, else 404) and /transcode (the original
 * file: there is no transcoder). Every request answers 401 unless it carries pw=<the password>,
 * when started with one. It has no media probe: every video is listed as 60 seconds long.
 */
public class LanMediaServer {
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mkv", "avi", "mov", "m4v", "ts", "flv", "wmv", "webm");

    private final File root;
    private final String password, serverID;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lan-media-server");
        t.setDaemon(true);
        return t;
    });
    private final DatagramSocket udp;

    /**
     * Serves folder; password null or "" for none; systemType "windows", "osx" or "linux";
     * httpPort 0 for any free port (see getPort()).
     */
    public static LanMediaServer start(File folder, String password, String serverID, String displayName,
                                       String systemType, int httpPort) throws IOException {
        return new LanMediaServer(folder, password, serverID, displayName, systemType, httpPort);
    }

    private LanMediaServer(File folder, String password, String serverID, String displayName, String systemType,
                           int httpPort) throws IOException {
        root = folder.getCanonicalFile();
        this.password = password == null ? "" : password;
        this.serverID = serverID;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", x -> {
            try {
                serve(x);
            } finally {
                x.close();
            }
        });
        http.setExecutor(pool);
        http.start();
        udp = new DatagramSocket();
        byte[] hello = String.join("\t", "obvatec", serverID, displayName, systemType, "" + getPort())
                .getBytes(StandardCharsets.UTF_8);
        int discoveryPort = Integer.parseInt(System.getProperty("obvatec.discovery.port", "25378"));
        Thread announcer = new Thread(() -> {
            while (!udp.isClosed()) {
                try {
                    udp.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), discoveryPort));
                    Thread.sleep(1000);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "lan-media-server-announce");
        announcer.setDaemon(true);
        announcer.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        udp.close();
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange x) throws IOException {
        if (!password.isEmpty() && !password.equals(Http.query(x, "pw"))) {
            Http.send(x, 401, "text/plain", "password required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String what = x.getRequestURI().getPath();
        File f = new File(root, Http.query(x, "path")).getCanonicalFile();
        if (!f.exists() || !(f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator))) {
            Http.send(x, 404, "text/plain", new byte[0]);
            return;
        }
        switch (what) {
            case "/api/check":
                Http.send(x, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                break;
            case "/api/list":
                Http.send(x, f.isDirectory() ? 200 : 404, "text/plain; charset=utf-8", list(f).getBytes(StandardCharsets.UTF_8));
                break;
            case "/file":
            case "/transcode":
                sendFile(x, f);
                break;
            case "/thumb":
                File image = beside(f, "png", "jpg", "jpeg");
                if (image != null) sendFile(x, image);
                else Http.send(x, 200, "image/png", placeholder());
                break;
            case "/subtitle":
                File srt = beside(f, "srt");
                if (srt != null) sendFile(x, srt);
                else Http.send(x, 404, "text/plain", new byte[0]);
                break;
            default:
                Http.send(x, 404, "text/plain", new byte[0]);
        }
    }

    /** One line per entry: d|f, ID, path, name, size, modification time, duration in seconds. */
    private String list(File dir) {
        File[] all = dir.listFiles();
        List<File> entries = new ArrayList<>();
        for (File f : all == null ? new File[0] : all) {
            if (!f.isHidden() && (f.isDirectory() || VIDEOS.contains(ext(f.getName())))) entries.add(f);
        }
        entries.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        StringBuilder b = new StringBuilder();
        for (File f : entries) {
            String path = root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
            b.append(String.join("\t", f.isDirectory() ? "d" : "f", md5(serverID + "/" + path), path, f.getName(),
                    f.isDirectory() ? "0" : "" + f.length(), Instant.ofEpochMilli(f.lastModified()).toString(), f.isDirectory() ? "" : "60")).append('\n');
        }
        return b.toString();
    }

    private static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** The file beside video with the same base name and one of the extensions, or null. */
    private static File beside(File video, String... exts) {
        String base = video.getName().replaceAll("\\.[^.]*$", "");
        for (String e : exts) {
            File f = new File(video.getParentFile(), base + "." + e);
            if (f.isFile()) return f;
        }
        return null;
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, 0x808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String md5(String v) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The whole file, or the one range "bytes=a-b", "bytes=a-" or "bytes=-n" asks for. */
    private static void sendFile(HttpExchange x, File f) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        int code = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, len - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                Http.send(x, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        x.getResponseHeaders().set("Content-Type", type != null ? type : ext(f.getName()).equals("mp4") ? "video/mp4" : "application/octet-stream");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        x.sendResponseHeaders(code, n <= 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) out.write(buf, 0, k);
        }
    }
}
