/*
 * Each loopback connection is read as one request into an Exchange with its body fully buffered,
 * handled on the pool, and answered when close writes the buffered response. Unlike the JDK's
 * HttpServer, it starts listening in its constructor, and stop only closes the listening socket.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import com.sun.net.httpserver.Headers;

/**
 * Stands in for the HTTP front of the outside REST servers: a minimal HTTP/1.1 server on loopback
 * (one request per connection). Unlike the JDK's HttpServer it sends header names as written
 * ("WWW-Authenticate"), as the servers the SDK talks to do.
 */
final class Http {
    interface Handler {
        void handle(Exchange x) throws IOException;
    }

    /** Response headers, names kept as written. */
    static final class Fields extends LinkedHashMap<String, List<String>> {
        void add(String name, String value) {
            List<String> l = get(name);
            if (l == null) {
                put(name, l = new ArrayList<String>());
            }
            l.add(value);
        }

        void set(String name, String value) {
            remove(name);
            add(name, value);
        }
    }

    static final class Exchange {
        private final Socket socket;
        private final String method;
        private final URI uri;
        private final Headers requestHeaders = new Headers();
        private final Fields responseHeaders = new Fields();
        private InputStream body;
        private ByteArrayOutputStream out;
        private int status;

        Exchange(Socket socket, InputStream in) throws IOException {
            this.socket = socket;
            String[] line = readLine(in).split(" ");
            method = line[0];
            uri = URI.create(line[1]);
            for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
                int c = h.indexOf(':');
                requestHeaders.add(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"))) {
                for (int n = Integer.parseInt(readLine(in).trim(), 16); n > 0; n = Integer.parseInt(readLine(in).trim(), 16)) {
                    copy(in, b, n);
                    readLine(in);
                }
                readLine(in);
            } else if (requestHeaders.getFirst("Content-Length") != null) {
                copy(in, b, Integer.parseInt(requestHeaders.getFirst("Content-Length")));
            }
            body = new ByteArrayInputStream(b.toByteArray());
        }

        String getRequestMethod() {
            return method;
        }

        URI getRequestURI() {
            return uri;
        }

        Headers getRequestHeaders() {
            return requestHeaders;
        }

        InputStream getRequestBody() {
            return body;
        }

        Fields getResponseHeaders() {
            return responseHeaders;
        }

        /**
         * The length argument is ignored here, unlike the JDK's HttpExchange, where 0 asks for a
         * chunked body and -1 for no body. Here the body is always buffered and sent with a
         * Content-Length of its actual size.
         */
        void sendResponseHeaders(int status, long length) {
            this.status = status;
            out = new ByteArrayOutputStream();
        }

        OutputStream getResponseBody() {
            return out;
        }

        void close() throws IOException {
            try {
                byte[] b = out == null ? new byte[0] : out.toByteArray();
                // The reason phrase is always X here, whereas the JDK's server sends the standard
                // phrase for the status code.
                StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(out == null ? 500 : status).append(" X\r\n");
                for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                    for (String v : e.getValue()) {
                        sb.append(e.getKey()).append(": ").append(v).append("\r\n");
                    }
                }
                sb.append("Date: ").append(new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US) {
                    {
                        setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
                    }
                }.format(new java.util.Date())).append("\r\n");
                sb.append("Content-Length: ").append(b.length).append("\r\nConnection: close\r\n\r\n");
                OutputStream o = socket.getOutputStream();
                o.write(sb.toString().getBytes("UTF-8"));
                o.write(b);
                o.flush();
            } finally {
                socket.close();
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("connection closed");
                }
                if (c != '\r') {
                    b.write(c);
                }
            }
            return b.toString("UTF-8");
        }

        private static void copy(InputStream in, OutputStream out, int n) throws IOException {
            byte[] buf = new byte[8192];
            while (n > 0) {
                int r = in.read(buf, 0, Math.min(buf.length, n));
                if (r < 0) {
                    throw new IOException("connection closed");
                }
                out.write(buf, 0, r);
                n -= r;
            }
        }
    }

    private final ServerSocket server;

    Http(final Handler handler, final ExecutorService pool) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        pool.execute(new Runnable() {
                            public void run() {
                                try {
                                    handler.handle(new Exchange(s, new BufferedInputStream(s.getInputStream())));
                                } catch (Exception e) {
                                    try {
                                        s.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "standin-http");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        server.close();
    }
}
