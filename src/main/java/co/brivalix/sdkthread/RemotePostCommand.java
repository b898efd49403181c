/*
 * Sends a byte body as an HTTP POST with an octet-stream content type and reads the response
 * through to its end. Any exception becomes a reason string passed to the optional failure
 * callback. String bodies are encoded as UTF-8 in the constructor, so the stated length matches
 * the bytes written. The constructors only store fields and run does the network work. The class
 * implements both SDKThreadCommand and Runnable, so it can be queued on the SDK thread or passed
 * wherever a Runnable is taken.
 */
package co.brivalix.sdkthread;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RemotePostCommand implements SDKThreadCommand, java.lang.Runnable {
  private String url;
  private byte[] body;
  private IRemotePostFailedCallback failedCallback;

  public RemotePostCommand(String url, String content) {
    this.url = url;
    this.body = content.getBytes(StandardCharsets.UTF_8);
    this.failedCallback = null;
  }

  public RemotePostCommand(String url, String content, IRemotePostFailedCallback failedCallback) {
    this.url = url;
    this.body = content.getBytes(StandardCharsets.UTF_8);
    this.failedCallback = failedCallback;
  }

  public RemotePostCommand(String url, byte[] content) {
    this.url = url;
    this.body = content;
    this.failedCallback = null;
  }

  public RemotePostCommand(String url, byte[] content, IRemotePostFailedCallback failedCallback) {
    this.url = url;
    this.body = content;
    this.failedCallback = failedCallback;
  }

  /**
   * Reports only when a callback was given, and turns the body back into a String for it.
   */
  private void OnFail(String reason) {
    if (this.failedCallback != null) {
      this.failedCallback.OnRemotePostFailed(url, reason, new String(this.body));
    }
  }

  @Override
  public void run() {
    BrivalixSDK.Log.v("Executing remote POST");
    BrivalixSDK.Log.v("URL:" + this.url);
    int postDataLength = this.body.length;

    try {

      URL serverUrl = new URL(this.url);
      HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();

      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      // This is the byte count, not the character count: "é" encodes to 2 UTF-8 bytes.
      conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
      OutputStream os = conn.getOutputStream();

      os.write(this.body);
      os.flush();
      os.close();

      // Reading the response completes the exchange; for an error status HttpURLConnection throws
      // IOException here, which lands in the IOException catch.
      InputStream is = conn.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      StringBuffer buffer = new StringBuffer();
      while ((line = br.readLine()) != null) {
        buffer.append(line);
        buffer.append('\r');
      }
      br.close();
      conn.disconnect();
    } catch (MalformedURLException e) {
      OnFail("InvalidURL");
    } catch (IOException e) {
      OnFail("Unable to open connection");
    } catch (Throwable e) {
      // any other failure, such as a missing permission, fails the post too
      OnFail("Unable to post");
    }
    // Logged on success and on failure alike, since no catch rethrows.
    BrivalixSDK.Log.v("remote post done");
  }
}
