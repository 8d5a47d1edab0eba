/*
 * Blocking TCP client that sends one text request at a time over a single connected socket and
 * returns the reply as a string. The constructor connects with a 10-second timeout and sets a
 * 10-second read timeout. sendRequest polls for up to about 30 seconds for the first bytes, then
 * reads chunks until the text looks complete or the stream ends. close or closeQuietly releases
 * the socket.
 */
package com.syvavio.net;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
    /**
     * A read that blocks longer than this many milliseconds throws SocketTimeoutException out of
     * sendRequest.
     */
    private static final int SOCKET_CLIENT_READ_TIMEOUT = 10000;
    private static final int SOCKET_CLIENT_CONNECT_TIMEOUT = 10000;
    /**
     * Number of one-second sleeps sendRequest spends waiting for the first reply bytes.
     */
    private static final int SOCKET_RETRY_COUNT_LIMIT = 30;

    private Socket socket;
    private BufferedWriter out;
    private InputStream in;

    public SocketClient(String serverIP, int serverPort) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(serverIP, serverPort), SOCKET_CLIENT_CONNECT_TIMEOUT);
        socket.setSoTimeout(SOCKET_CLIENT_READ_TIMEOUT);
        // No charset is given, so requests are encoded with the platform default charset.
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        in = socket.getInputStream();
    }

    public String sendRequest(String request) throws IOException {
        out.write(request);
        out.flush();

        String response = "";
        int retryCount = 0;
        // available() is polled instead of blocking on read, so an idle server yields an empty
        // response rather than a read timeout.
        while (retryCount < SOCKET_RETRY_COUNT_LIMIT && in.available() <= 0) {
            ++retryCount;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // After 30 sleeps retryCount equals the limit, so the read is skipped and "" is returned
        // even if bytes arrived during the last sleep.
        if (retryCount < SOCKET_RETRY_COUNT_LIMIT) {
            int n = 0;
            byte[] buffer = new byte[1024];
            while (n != -1) {
                n = in.read(buffer);
                if (n == -1) {
                    break;
                }
                response += new String(buffer, 0, n);
                // The reply counts as complete once the accumulated text is bracketed like a JSON
                // array or object, or ends in a newline; otherwise reading continues and may block
                // until the read timeout.
                if ((response.startsWith("[") && response.endsWith("]"))
                        || (response.startsWith("{") && response.endsWith("}")) || response.endsWith("\n")) {
                    break;
                }
            }
        }

        return response;
    }

    public void close() throws IOException {
        // Closing the socket also closes the input and output streams taken from it.
        if (socket != null) socket.close();
    }

    /**
     * Same as close but any IOException is discarded.
     */
    public void closeQuietly() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
