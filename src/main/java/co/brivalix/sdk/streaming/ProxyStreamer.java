/*
 * Streams a remote video to a player through a loopback HTTP server while downloading the whole
 * file into one in-memory array. PrepareStream starts a download thread. That thread runs a HEAD
 * request to size the array, then fetches the last prebufferSize bytes with a Range request. It
 * then opens a full GET, starts the server thread and fills the array from the front, advancing
 * bytesBuffered. The server thread serves one client at a time from the array. Readers poll
 * bytesBuffered and the destroyed flag, which are shared between threads, and DestroyStream stops
 * both threads and returns the port to the pool.
 */
package co.brivalix.sdk.streaming;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.utilities.Event;
import co.brivalix.utilities.IEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class embodies 3 operations:
 * <ul>
 * <li>Prefetching the video file length via content-length</li>
 * <li>Starting a server on a local port</li>
 * <li>Fetching the video via byte-range requests and sending them to any other
 * client that joins</li>
 * </ul>
 */
public class ProxyStreamer implements IStreamSource
{
    /**
     * Both bounds are inclusive byte offsets, matching HTTP Range syntax.
     */
    class FileRange
    {
        public int end;
        public int start;
    }

    /**
     * Holds the parsed client request. The range fields are meaningful only when isRange is true,
     * and they are already clamped to the file size.
     */
    class HttpRequestInfo
    {
        public boolean isRange;
        public int rangeEnd;
        public int rangeStart;
    }

    /**
     * Sized to the full Content-Length. The front is filled progressively and the tail is filled
     * up front, so its length is the file size everywhere it is read.
     */
    private byte[] data;
    /**
     * Polled by the download and serve loops so they stop after DestroyStream.
     */
    private boolean destroyed = false;
    private Thread downloadThread;
    private boolean failed = false;
    private Event bufferingFailedEvent;
    private Event bufferingReadyEvent;
    private String fileName;

    private String url;

    /**
     * Number of bytes from offset 0 that are already in data. Serving code waits on this value,
     * and it jumps to data.length once the download completes.
     */
    private int bytesBuffered;

    private boolean readyNotified = false;
    private Thread serverThread;
    private int port;

    ServerSocket serverSocket;

    /**
     * Size of the tail portion that is fetched before the head is streamed.
     */
    private int prebufferSize;

    /**
     * Captured once at construction so every response reports the same Last-Modified value.
     */
    private String serverTime;

    /**
     * Construct a ProxyStreamer for a given URL
     */
    public ProxyStreamer(String url)
    {
        this.prebufferSize = BrivalixSDK.GetCurrentConfiguration().GetVideoEndPrebufferSize();

        this.serverTime = this.getServerTime();
        // The port is reserved for the object's whole lifetime and is given back only in
        // DestroyStream.
        this.port = ProxyStreamPortSource.GetPort();

        this.url = url;

        this.bufferingReadyEvent = new Event();
        this.bufferingFailedEvent = new Event();

        // Example: a URL ending in "/ads/clip.mp4" gives "clip.mp4", which is used only in GetURI.
        // The server ignores the request path.
        String[] parts = this.url.split("/");
        this.fileName = parts[parts.length - 1];

        // A one-shot listener, so the log line is written only on the first fire.
        this.bufferingReadyEvent.Add(new IEventListener()
        {
            @Override
            public boolean GetIsOneShot()
            {
                return true;
            }

            @Override
            public void OnEvent(Object[] args)
            {
                BrivalixSDK.Log.i("Media stream ready");
            }
        });
    }

    /**
     * Attempt to write the video out to a file cache - will only do so if the
     * cache is enabled in configuration
     */
    private void AttemptWriteOutToFile()
    {
        if (BrivalixSDK.GetCurrentConfiguration().GetAdVideoCacheEnabled())
        {
            // The full array is handed over only after the download loop completes, never on
            // destroy or failure.
            BrivalixSDK.Ads.GetVideoCache().StoreVideo(this.url, this.data);
        }
    }

    /**
     * Begin downloading the video asset (if not already started)
     */
    private void BeginDownload()
    {
        // Guards against starting a second download if PrepareStream is called again.
        if (this.downloadThread == null)
        {
            this.downloadThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ProxyStreamer.this.DownloadThread();
                    }
                    catch (SDKException exception)
                    {
                        // Both handlers fire the failed event through Fail. Only SDKException is
                        // passed to error handling, while anything else, such as a number format
                        // error from a missing Content-Length, is just logged.
                        ProxyStreamer.this.Fail();
                        BrivalixSDK.HandleError(exception);
                    }
                    catch (Throwable ex)
                    {
                        ProxyStreamer.this.Fail();
                        BrivalixSDK.Log.w("Media download failed due to uncaught exception");
                    }
                }
            });

            this.downloadThread.start();
        }
    }

    /**
     * Download and parse the header file to ascertain video content length
     */
    private void DownloadHeader() throws SDKException
    {
        try
        {
            URL url = new URL(this.url);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // HEAD returns only the headers, so the length is known without transferring the body.
            connection.setRequestMethod("HEAD");

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new SDKException("Could not download media, http code:" + responseCode);
            }

            String header = connection.getHeaderField("Content-Length");

            // If the server omits Content-Length, parseInt throws NumberFormatException. That is
            // not an IOException, so it escapes to the Throwable handler in BeginDownload.
            int length = Integer.parseInt(header);

            this.data = new byte[length];

            connection.disconnect();
        }
        catch (java.net.MalformedURLException e)
        {
            throw new SDKException("Invalid media URL", e);
        }
        catch (IOException e)
        {
            throw new SDKException("Could not download media URL", e);
        }
    }

    private void DownloadRange(FileRange range) throws SDKException
    {
        InputStream inputStream = null;
        // totalRead is both the write offset into data and the progress marker. Starting at
        // range.start places the bytes at their true file positions.
        int totalRead = range.start;
        HttpURLConnection connection = null;

        try
        {
            int readBytes;
            URL url = new URL(this.url);

            connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("Range", "bytes=" + range.start + "-" + range.end);

            int responseCode = connection.getResponseCode();

            // Only 206 Partial Content is accepted. A server that ignores Range and answers 200
            // causes a failure instead of writing the wrong bytes here.
            if (responseCode != HttpURLConnection.HTTP_PARTIAL)
            {
                throw new SDKException("Could not download media, HTTP code:" + responseCode);
            }

            inputStream = connection.getInputStream();

            // The range end is inclusive
            while ((readBytes = inputStream.read(this.data, totalRead, Math.min(range.end + 1 - totalRead, 512))) > 0)
            {
                // Each read asks for at most 512 bytes and never past range.end, so a 101-byte
                // tail finishes in one 512 read or fewer. The loop ends when the remaining count
                // reaches 0, because read then returns 0.
                totalRead += readBytes;

                if (this.destroyed)
                {
                    break;
                }
            }

        }
        catch (MalformedURLException e)
        {
            throw new SDKException("Invalid media URL", e);
        }
        catch (IOException e)
        {
            throw new SDKException("Failed to download media", e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException inner)
                {
                    // Swallow
                }
            }

            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the entire video (after first grabbing the end portion of the
     * file)
     */
    final void DownloadThread() throws SDKException
    {
        // The percentage threshold at which the ready event fires early.
        final int preloadThreshold = BrivalixSDK.GetCurrentConfiguration().GetBufferingPreloadThreshold();

        this.DownloadHeader();

        if (!this.failed)
        {
            // This assumes a current transaction exists, unlike the null check in
            // CacheStreamSource.
            BrivalixSDK.Ads.GetCurrentTransactionDetails().mediaSize = this.data.length;

            FileRange range = new FileRange();

            // Example: with a length of 1000 and a prebufferSize of 100, the range is 899 to 999,
            // which is 101 bytes. For a file smaller than the prebuffer, start clamps to 0 and the
            // whole file is fetched here.
            range.start = Math.max(this.data.length - 1 - this.prebufferSize, 0);
            range.end = this.data.length - 1;

            this.DownloadRange(range);

            if (!this.failed)
            {
                try
                {
                    // The second connection is a plain GET of the whole file. Only the front part
                    // of its body is kept.
                    URL url = new URL(this.url);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        // The server starts only after the tail is in data, so range requests
                        // inside the tail can be served without waiting.
                        this.StartServer();

                        InputStream stream = connection.getInputStream();

                        this.bytesBuffered = 0;

                        int readBytes;

                        while ((readBytes = stream.read(this.data, this.bytesBuffered, Math.max(0, Math.min(this.data.length - this.prebufferSize - this.bytesBuffered, 512)))) > 0)
                        {
                            // The read length is capped at data.length - prebufferSize -
                            // bytesBuffered, and Math.max keeps it from going negative. With 1000
                            // and 100, reading stops at bytesBuffered 900, leaving the tail bytes
                            // already fetched untouched.
                            this.bytesBuffered += readBytes;

                            // Example: with a threshold of 30 and a length of 1000, the event
                            // fires once bytesBuffered reaches 300. readyNotified keeps it from
                            // firing again.
                            if (!this.readyNotified && (this.GetBufferedPercentage() >= preloadThreshold))
                            {
                                this.bufferingReadyEvent.Fire();

                                this.readyNotified = true;
                            }

                            if (this.destroyed)
                            {
                                return;
                            }
                        }

                        // Covers a threshold above what the head alone can reach, for example a
                        // large prebuffer. The ready event still fires exactly once.
                        if (!this.readyNotified)
                        {
                            this.bufferingReadyEvent.Fire();

                            this.readyNotified = true;
                        }

                        // Marks the whole array as available, including the tail that was not
                        // counted by the head loop. This releases serve loops that were waiting
                        // beyond the head.
                        this.bytesBuffered = this.data.length;

                        connection.disconnect();

                        this.AttemptWriteOutToFile();
                    }
                    else
                    {
                        // A non-200 answer on the full GET fails the stream without throwing, so
                        // the error handler is not called.
                        BrivalixSDK.Log.i("HTTP Issue, code:" + connection.getResponseCode());

                        this.Fail();
                    }

                }
                catch (MalformedURLException e)
                {
                    throw new SDKException("Invalid media URL", e);
                }
                catch (IOException e)
                {
                    throw new SDKException("Could not download media", e);
                }
            }
        }
    }

    /**
     * Event to indicate that buffering has failed
     */
    final void Fail()
    {
        // Set before firing so that listeners observe the failed state.
        this.failed = true;

        this.bufferingFailedEvent.Fire();
    }

    /**
     * Given a connected client - server will facilitate HTTP request parsing
     */
    private void HandleHTTPRequest(final Socket socket)
    {
        try
        {
            // A request with no Range header, or with no readable one, is answered as a full 200
            // response.
            HttpRequestInfo requestInfo = this.ParseRequest(socket.getInputStream());

            // The parser returns null for an unreadable or out-of-bounds Range, and the connection
            // is then closed with no response.
            if (requestInfo == null)
            {
                BrivalixSDK.Log.i("Failed to parse header from client");
                socket.close();
                return;
            }

            OutputStream stream = socket.getOutputStream();

            // The status line and headers must be written before any body bytes.
            this.WriteHeader(requestInfo, stream);

            if (requestInfo.isRange)
            {
                this.ServeRangeRequest(requestInfo, stream);
            }
            else
            {
                this.ServeFullRequest(requestInfo, stream);
            }

            // Closing the socket's output stream also closes the socket, ending the one response
            // served per connection.
            stream.close();
        }
        catch (IOException e)
        {
            // Swallow
        }
    }

    private HttpRequestInfo ParseRequest(InputStream inputStream)
    {
        HttpRequestInfo info = new HttpRequestInfo();

        info.isRange = false;

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String front;
        try
        {
            // Reads header lines until the blank line that ends them, or end of stream. The
            // request line has no colon and is skipped.
            while ((null != (front = reader.readLine())) && front.length() != 0)
            {
                // Only the first two parts are used. Header names are matched case-sensitively, so
                // only an exact "Range" is recognized.
                String[] parts = front.split(":");

                if (parts.length >= 2)
                {
                    String key = parts[0];
                    String value = parts[1];

                    switch (key)
                    {
                        case "Range":
                            // Example: "bytes=100-199" gives ["100","199"], and "bytes=100-" gives
                            // ["100"]. A suffix form such as "bytes=-500" gives an empty first
                            // part, which fails parseInt and returns null.
                            String[] fieldParts = value.trim().replace("bytes=", "").split("-");

                            if (fieldParts.length == 0)
                            {
                                return null;
                            }

                            int start;
                            int end;

                            try
                            {
                                start = Integer.parseInt(fieldParts[0]);

                                // An open-ended range runs to the last byte of the file.
                                if (fieldParts.length == 1)
                                {
                                    end = this.data.length - 1;
                                }
                                else
                                {
                                    end = Integer.parseInt(fieldParts[1]);
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                return null;
                            }

                            // Rejects a start outside the file and an inverted range. An end past
                            // the file is allowed and clamped on the next line.
                            if (start < 0 || start >= this.data.length || end < start)
                            {
                                return null;
                            }

                            // Example: with a length of 1000, "bytes=100-5000" becomes 100 to 999,
                            // which is 900 bytes.
                            end = Math.min(end, this.data.length - 1);

                            info.isRange = true;
                            info.rangeStart = start;
                            info.rangeEnd = end;
                            break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            info = null;
        }

        return info;
    }

    /**
     * Serve a full request, unbuffered (but block until there is data to serve,
     * if need be)
     */
    private void ServeFullRequest(HttpRequestInfo requestInfo, OutputStream stream)
    {
        // pointer is the next offset to send. The loop waits while the download has not passed it.
        int pointer = 0;

        while (pointer < this.data.length)
        {
            // Polls every 25 ms. An interrupt from DestroyStream ends the response early.
            if (this.bytesBuffered <= pointer)
            {
                try
                {
                    Thread.sleep(25);
                    continue;
                }
                catch (final InterruptedException e)
                {
                    break;
                }
            }

            // Sends at most 512 bytes, and only bytes already downloaded.
            int toWrite = Math.min(this.bytesBuffered - pointer, 512);

            try
            {
                stream.write(this.data, pointer, toWrite);
            }
            catch (IOException e)
            {
                break;
            }

            pointer += toWrite;

            // Checked after each chunk so that destroy stops the transfer promptly.
            if (this.destroyed)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    // Swallow
                }

                break;
            }
        }
    }

    /**
     * Serve a range request to the HTTP client. If the request is included in
     * the buffered-only cache we wait until the requested range is available
     * (up to the threshold)
     */
    private void ServeRangeRequest(HttpRequestInfo requestInfo, OutputStream stream)
    {
        int pointer = requestInfo.rangeStart;

        // A start at or below length - prebufferSize may need head bytes that are not yet
        // downloaded, so this path waits on bytesBuffered. Example: with 1000 and 100, a start of
        // 900 waits, while 950 to 999 takes the direct path.
        if (pointer <= (this.data.length - this.prebufferSize))
        {
            while (pointer <= requestInfo.rangeEnd)
            {
                // bytesBuffered stops below the tail until the download completes. A range
                // reaching into the tail therefore waits for the whole download here.
                while (this.bytesBuffered <= pointer)
                {
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch (final InterruptedException e)
                    {
                        return;
                    }
                }

                // rangeEnd is the last byte asked for, so nothing past it is written
                int toWrite = Math.min(Math.min(this.bytesBuffered - pointer, 512), requestInfo.rangeEnd + 1 - pointer);

                try
                {
                    stream.write(this.data, pointer, toWrite);
                }
                catch (IOException e)
                {
                    return;
                }

                // The loop ends once pointer passes rangeEnd, since the chunk size never
                // overshoots it.
                pointer += toWrite;

                if (this.destroyed)
                {
                    try
                    {
                        stream.close();
                        break;
                    }
                    catch (IOException e)
                    {
                        break;
                    }
                }
            }

        }
        else
        {
            try
            {
                // Writes the whole range in one call straight from the tail, which was filled
                // before the server started.
                stream.write(this.data, pointer, (requestInfo.rangeEnd - requestInfo.rangeStart) + 1);
            }
            catch (IOException e)
            {
                // Swallow
            }
        }
    }

    /**
     * Blocks and waits for HTTP client connections, which are handled by
     * parsing their request data and serving them the video via HTTP
     */
    final void ServerThread()
    {
        try
        {
            // Create a server socket
            serverSocket = new ServerSocket(
                this.port,
                0,
                InetAddress.getByAddress(new byte[]
                { 127, 0, 0, 1 }));

            // DestroyStream closes the socket, which makes accept throw and end this loop.
            while (!this.destroyed)
            {
                try
                {
                    // Each connection is handled to completion on this thread before the next is
                    // accepted.
                    Socket serverClientSocket = serverSocket.accept();

                    // This method will request serving in a blocking manner
                    this.HandleHTTPRequest(serverClientSocket);
                }
                catch (IOException e)
                {
                    // Swallow
                    break;
                }
            }

        }
        catch (UnknownHostException e)
        {
            // Both setup failures report without rethrowing, fire the failed event directly and
            // destroy the stream, which releases the port.
            BrivalixSDK.HandleError(new SDKException("Unknown host exception", e), false);

            this.bufferingFailedEvent.Fire();

            this.DestroyStream();

            return;
        }
        catch (IOException e)
        {
            BrivalixSDK.HandleError(new SDKException("Could not create ProxyStream server socket", e), false);

            this.bufferingFailedEvent.Fire();

            this.DestroyStream();

            return;
        }
    }

    /**
     * Start our local server on a port that doesn't collide with other instances
     */
    private void StartServer()
    {
        // Runs at most once per instance.
        if (this.serverThread == null)
        {
            this.serverThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ProxyStreamer.this.ServerThread();
                    }
                    catch (Throwable e)
                    {
                        // Any error escaping ServerThread closes the socket so the port is
                        // released at the socket level.
                        if (ProxyStreamer.this.serverSocket != null)
                        {
                            try
                            {
                                ProxyStreamer.this.serverSocket.close();

                                ProxyStreamer.this.serverSocket = null;
                            }
                            catch (IOException ex)
                            {
                                // Swallow
                            }
                        }

                        e.printStackTrace();
                    }
                }
            });

            this.serverThread.start();
        }
    }

    private void WriteHeader(HttpRequestInfo requestInfo, OutputStream stream)
    {
        // The writer is flushed but not closed, because closing it would close the socket before
        // the body is sent.
        PrintWriter writer = new PrintWriter(stream);

        writer.print(requestInfo.isRange ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");

        // Date is the time of this response, while Last-Modified stays fixed at construction time.
        writer.print("Date: " + this.getServerTime() + "\r\n");
        writer.print("Last-Modified: " + this.serverTime + "\r\n");
        writer.print("Accept-Ranges: bytes\r\n");
        writer.print("Content-Type: application/octet-stream\r\n");

        if (requestInfo.isRange)
        {
            // Inclusive bounds, so 100 to 199 gives a Content-Length of 100.
            int contentLength = (requestInfo.rangeEnd - requestInfo.rangeStart) + 1;

            writer.print("Content-Length: " + contentLength + "\r\n");
            writer.print("Content-Range: bytes " + requestInfo.rangeStart + "-" + requestInfo.rangeEnd + "/" + this.data.length + "\r\n");
        }
        else
        {
            writer.print("Content-Length: " + this.data.length + "\r\n");
        }

        writer.print("Server: AmazonS3\r\n");

        // The blank line ends the header block, and the body follows directly on the same stream.
        writer.print("\r\n");

        writer.flush();
    }

    @Override
    public void DestroyStream()
    {
        // The flag makes repeated calls harmless, and the port is returned to the pool only once.
        if (!this.destroyed)
        {
            this.destroyed = true;

            if (this.serverSocket != null)
            {
                try
                {
                    this.serverSocket.close();
                }
                catch (IOException e)
                {
                    // Swallow
                }
            }

            if (this.serverThread != null)
            {
                // Interrupting wakes serve loops out of their sleep. The download loop stops
                // through the destroyed flag instead.
                this.serverThread.interrupt();
            }

            if (this.downloadThread != null)
            {
                this.downloadThread.interrupt();
            }

            ProxyStreamPortSource.ReturnPort(this.port);

            // Dropping the array makes GetBufferedPercentage report 0 from here on.
            this.data = null;
            this.serverThread = null;
            this.downloadThread = null;
        }
    }

    @Override
    public int GetBufferedPercentage()
    {
        // Float division avoids integer truncation before scaling. Example: 450 of 1000 gives 45.
        return this.data == null ? 0 : (int) (((float) this.bytesBuffered / this.data.length) * 100.0f);
    }

    @Override
    public Event GetBufferingFailedEvent()
    {
        return this.bufferingFailedEvent;
    }

    @Override
    public Event GetBufferingReadyEvent()
    {
        return this.bufferingReadyEvent;
    }

    @Override
    public String GetURI()
    {
        return "http://127.0.0.1:" + this.port + "/" + this.fileName;
    }

    @Override
    public void PrepareStream()
    {
        // Returns at once, and readiness or failure is reported later through the events.
        this.BeginDownload();
    }

    String getServerTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Produces the HTTP date style in GMT. The US locale keeps day and month names in English
        // whatever the device locale is.
        SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return dateFormat.format(calendar.getTime()) + " GMT";
    }
}
