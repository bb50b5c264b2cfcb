/*
 * Runs a loopback-only HTTP server that fetches each requested upstream URL once into a cache
 * folder and then serves it from disk. start opens the socket and runs an accept loop on the
 * worker pool. Each connection goes through handle, which checks the per-instance token, gets the
 * file from cached (downloading through NetworkSafety.open on a miss) and answers with serve,
 * honouring one byte range. serve stamps each file's modification time, so trim, run after every
 * new download, can drop the least recently served files until the folder is within maxBytes.
 */
package com.renvonor.music.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server on 127.0.0.1 that serves remote audio through a cache folder:
 * {@code GET /?token=<token>&url=<encoded http(s) URL>}, with byte ranges so the player can seek.
 */
final class AudioCacheServer {
    /**
     * Matches only one range with an explicit start, such as bytes=2-5 or bytes=7-; suffix forms
     * like bytes=-500 and range lists do not match, so the whole file is sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final Context context;
    private final File dir;
    private final long maxBytes;
    private final String token;
    /**
     * A cached pool gives the accept loop and each open connection a thread of its own; daemon
     * threads do not keep the process alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ceru-audio-cache");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket socket;

    AudioCacheServer(Context context, File dir, long maxBytes) {
        this.context = context;
        this.dir = dir;
        this.maxBytes = maxBytes;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = hex(bytes);
    }

    /** Listens once; later calls return the same port. */
    synchronized int start() throws IOException {
        // socket is set only after the accept loop is queued, and the method is synchronized, so
        // concurrent callers share one server and one port.
        if (socket == null) {
            // Port 0 lets the system pick a free port, and binding to loopback keeps other hosts
            // out; 50 is the backlog of pending connections.
            ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            workers.execute(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket client = listening.accept();
                        workers.execute(() -> handle(client));
                    } catch (IOException ignored) {}
                }
            });
            socket = listening;
        }
        return socket.getLocalPort();
    }

    String token() {
        return token;
    }

    long size() {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) total += file.length();
        return total;
    }

    void clear() {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    private void handle(Socket client) {
        try (Socket connection = client; OutputStream output = connection.getOutputStream()) {
            // A client that sends nothing for 30 seconds makes the reads throw, which ends the
            // connection quietly.
            connection.setSoTimeout(30000);
            InputStream input = connection.getInputStream();
            // The request line looks like GET /?token=...&url=... HTTP/1.1, so element 1 is the
            // target; a line without spaces falls back to /, which has no token and gets 403.
            String[] request = readLine(input).split(" ");
            String range = null;
            for (String header = readLine(input); !header.isEmpty(); header = readLine(input)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("range:")) range = header.substring(6).trim();
            }
            Uri uri = Uri.parse(request.length > 1 ? request[1] : "/");
            if (!token.equals(uri.getQueryParameter("token"))) {
                empty(output, "403 Forbidden", "");
                return;
            }
            String url = uri.getQueryParameter("url");
            File file;
            try {
                // Any failure becomes 502 with nothing served: a missing url, a scheme
                // NetworkSafety refuses, or a non-2xx answer.
                file = cached(url);
            } catch (Exception error) {
                empty(output, "502 Bad Gateway", "");
                return;
            }
            serve(file, MusicFoldersPlugin.mime(String.valueOf(Uri.parse(url).getLastPathSegment())), range, output);
        } catch (IOException ignored) {}
    }

    /** The cached copy of url, fetched and stored first when it is not there yet. */
    private File cached(String url) throws Exception {
        // The file name is the 64-hex-character SHA-256 of the URL's UTF-8 bytes, so the same URL
        // string always maps to the same entry.
        File file = new File(dir, hex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))));
        if (file.isFile()) return file;
        dir.mkdirs();
        // The body goes into a uniquely named .part file in the same folder, and only a complete
        // copy is renamed to the final name.
        File partial = File.createTempFile(file.getName(), ".part", dir);
        HttpURLConnection connection = null;
        try {
            connection = NetworkSafety.open(context, url);
            try (InputStream body = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                copy(body, out, Long.MAX_VALUE);
            }
            if (!partial.renameTo(file)) throw new IOException("无法保存缓存文件");
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temporary file is gone, so this only removes what a
            // failed fetch left.
            partial.delete();
        }
        // Trimming follows new downloads only, and the new file is passed so it is never evicted;
        // cache hits never trim.
        trim(file);
        return file;
    }

    /** Deletes the least recently served files until the folder fits the limit; keep stays. */
    private synchronized void trim(File keep) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Example: limit 25, three 10-byte files served a, b, a, c; when c arrives the total is
        // 30, b is oldest because a was served again, and deleting it leaves 20.
        long total = size();
        for (File file : files) {
            if (total <= maxBytes) break;
            if (file.equals(keep)) continue;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    private static void serve(File file, String type, String range, OutputStream output) throws IOException {
        // The modification time marks when a file was last served, for trim.
        file.setLastModified(System.currentTimeMillis());
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String status = "200 OK";
        String extra = "";
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            // An end past the file is clipped: on 10 bytes, bytes=2-5 sends 4 bytes and bytes=7-
            // keeps end 9 and sends 3.
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            // bytes=10- on 10 bytes gives start 10 past end 9 and a 416; an empty file has end -1,
            // so every range fails.
            if (start > end) {
                empty(output, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                return;
            }
            status = "206 Partial Content";
            extra = "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
        }
        output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (end - start + 1)
            + "\r\nAccept-Ranges: bytes\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (InputStream input = new FileInputStream(file)) {
            input.skip(start);
            copy(input, output, end - start + 1);
        }
    }

    private static void empty(OutputStream output, String status, String headers) throws IOException {
        output.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
    }

    private static String hex(byte[] bytes) {
        // BigInteger(1, bytes) reads the bytes as positive, and zero-padding to two digits per
        // byte keeps leading zero bytes, so 32 bytes give 64 characters.
        return String.format(Locale.ROOT, "%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    private static void copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Each read asks for at most min(16 KiB, limit) bytes, so no more than limit bytes are
        // written, and the int cast cannot overflow.
        while (limit > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, limit))) != -1) {
            output.write(buffer, 0, read);
            limit -= read;
        }
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte so nothing past the line is consumed; carriage returns are dropped,
        // so CRLF and LF both end a line, as does end of stream.
        for (int value = input.read(); value != -1 && value != '\n'; value = input.read()) {
            if (value != '\r') line.append((char) value);
        }
        return line.toString();
    }
}
