/*
 * Serves one remote track to the local MediaPlayer through a loopback HTTP server. startProxyUrl
 * opens a socket on a free port, and a daemon thread accepts connections, handing each to its own
 * thread. A handler reads the request headers and serves the cached copy if one exists. Otherwise
 * it fetches the url and streams the body on while writing it to a .part file, which is renamed
 * into the cache on success. The static current field holds the last proxy built; building another
 * closes its server socket, which ends its accept loop.
 */
package com.jieli.audio.media_player.proxy;

import java.io.ByteArrayOutputStream;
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local caching proxy for remote tracks. startProxyUrl gives an http://127.0.0.1 address for the
 * MediaPlayer; each request to it fetches the real url (passing on the request's Authorization
 * header), streams the body on and, when a cache directory is set, keeps the complete body there,
 * from where later requests for the same url are served. Building a new proxy closes the previous
 * one, as one track plays at a time.
 */
public class MediaPlayerProxy2 {

    /**
     * Shared by every proxy. While it is null no caching takes place and cacheFile returns null.
     */
    private static File cacheDir;
    private static MediaPlayerProxy2 current;

    private final ProxyListener listener;
    private ServerSocket server;
    private String url;

    public interface ProxyListener {
        void onError(int code, String message);
    }

    public static class Builder {
        private ProxyListener listener;

        public Builder setOnProxyListener(ProxyListener listener) {
            this.listener = listener;
            return this;
        }

        public MediaPlayerProxy2 build() {
            return new MediaPlayerProxy2(listener);
        }
    }

    public static void cacheDirectory(File dir) {
        // Set only if the directory exists or can be created; otherwise the previous value stays.
        if (dir.isDirectory() || dir.mkdirs()) cacheDir = dir;
    }

    private MediaPlayerProxy2(ProxyListener listener) {
        this.listener = listener;
        // The class lock keeps two constructors from both reading the same current and leaving one
        // older server open.
        synchronized (MediaPlayerProxy2.class) {
            if (current != null) current.close();
            current = this;
        }
    }

    /**
     * The local address that serves the url, or the url itself when no local port can be opened.
     */
    public String startProxyUrl(String url) {
        this.url = url;
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            error(-1, e.getMessage());
            // The player then fetches the real url itself, with no cache.
            return url;
        }
        Thread thread = new Thread(this::serve, "MediaPlayerProxy2");
        thread.setDaemon(true);
        thread.start();
        // Every request is served the same url, whatever path it asks for.
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    private void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        // A close() from a newer proxy makes accept throw, which returns and ends this thread.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // One thread per connection, so a new request from the player does not wait for an
                // earlier transfer to finish.
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        File cached = cacheFile();
        File part = cached == null ? null : new File(cached.getPath() + ".part");
        try (Socket socket = client) {
            String auth = null;
            InputStream request = socket.getInputStream();
            // Reads lines until the blank one that ends the headers, or until the stream ends,
            // since readLine then returns an empty string. The request line and all other headers
            // are skipped.
            for (String line = readLine(request); !line.isEmpty(); line = readLine(request)) {
                // Case-insensitive match on the 14-character prefix; for example "authorization:
                // Bearer x" gives auth "Bearer x".
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) auth = line.substring(14).trim();
            }
            OutputStream out = socket.getOutputStream();
            // A cached file is always sent whole from byte 0 with status 200, whatever the request
            // asked for.
            if (cached != null && cached.isFile()) {
                writeHeader(out, cached.length(), null);
                try (InputStream in = new FileInputStream(cached)) {
                    copy(in, out, null);
                }
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (auth != null) connection.setRequestProperty("Authorization", auth);
            int code = connection.getResponseCode();
            // For any non-2xx status the listener gets that code, and the player gets a 502 with
            // an empty body.
            if (code / 100 != 2) {
                error(code, connection.getResponseMessage());
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown; writeHeader then leaves
            // out Content-Length, and the closed connection marks the end of the body.
            writeHeader(out, connection.getContentLengthLong(), connection.getContentType());
            try (InputStream in = connection.getInputStream();
                 OutputStream file = part == null ? null : new FileOutputStream(part)) {
                copy(in, out, file);
            }
            // Reached only after the copy ends without an exception. Setting part to null stops
            // the finally block from deleting the renamed file. If the rename fails, finally
            // removes the .part file.
            if (part != null && part.renameTo(cached)) part = null;
        } catch (IOException e) {
            error(-2, e.getMessage());
        } finally {
            // A failed or broken transfer deletes its partial file, so a truncated body never
            // becomes a cache entry.
            if (part != null) part.delete();
        }
    }

    private File cacheFile() {
        if (cacheDir == null) return null;
        try {
            // %032x prints the 16-byte digest as 32 hex digits, padded with leading zeros, so each
            // url always maps to the same file name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops each CR, so "Host: x\r\n" gives "Host: x".
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        // ISO-8859-1 maps each byte to exactly one char, so any byte value decodes.
        return line.toString("ISO-8859-1");
    }

    private static void writeHeader(OutputStream out, long length, String type) throws IOException {
        StringBuilder header = new StringBuilder("HTTP/1.1 200 OK\r\nConnection: close\r\n");
        // A negative length means unknown, and the header is left out.
        if (length >= 0) header.append("Content-Length: ").append(length).append("\r\n");
        if (type != null) header.append("Content-Type: ").append(type).append("\r\n");
        out.write(header.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void copy(InputStream in, OutputStream out, OutputStream file) throws IOException {
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
            // Each chunk goes to the player first and then to the cache file.
            if (file != null) file.write(buf, 0, n);
        }
        out.flush();
    }

    private void error(int code, String message) {
        if (listener != null) listener.onError(code, message);
    }
}
