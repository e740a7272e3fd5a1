/*
 * Stand-in for the factsheet API server, which can't be had here. A small HTTP server using the
 * JDK only: it serves the files under its data folder for GET and HEAD, with Content-Type,
 * Last-Modified (the file's time) and Content-MD5 (base64 MD5 of the body), and 404 for a
 * missing file. The headers are written exactly as named, as the app looks them up that way.
 *
 *   java stubs/api/ApiServer.java [port] [data folder]     (8089 and stubs/api/data by default)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

public class ApiServer {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/api/data").toAbsolutePath().normalize();

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("Factsheet API stand-in on http://localhost:" + port + "/ serving " + root);

        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, root)).start();
        }
    }

    private static void serve(Socket socket, Path root) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            // The request's headers are not needed.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }

            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
            Path file = root.resolve(path.substring(1)).normalize();
            OutputStream out = s.getOutputStream();

            if (!method.equals("GET") && !method.equals("HEAD")) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], null, false);
            } else if (!Files.isRegularFile(file)) {
                respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), null, method.equals("GET"));
            } else {
                byte[] body = Files.readAllBytes(file);
                String extra = "Last-Modified: " + HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()) + "\r\n"
                        + "Content-MD5: " + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)) + "\r\n";
                respond(out, "200 OK", contentType(file), body, extra, method.equals("GET"));
            }
            System.out.println(method + " " + path + " " + (Files.isRegularFile(file) ? 200 : 404));
        } catch (IOException | NoSuchAlgorithmException e) {
            System.err.println("Request failed: " + e);
        }
    }

    private static void respond(OutputStream out, String status, String contentType, byte[] body, String extraHeaders,
                                boolean withBody) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + (extraHeaders != null ? extraHeaders : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
