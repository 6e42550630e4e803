/*
 * Checks the status code and content type before creating any file, then copies the body into
 * TO_PATH in 8 KiB chunks. Any failure along the way, from opening the URL to the copy, surfaces
 * as an IOException. All of them land in one handler that deletes TO_PATH and broadcasts ERROR.
 */
package did.chicapps.hillsongworship;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER. It broadcasts DOWNLOADING,
 * then PROGRESS while it reads, then DOWNLOADED; or ERROR with an ERROR_MESSAGE, leaving no
 * partial file, on an HTTP error, an answer typed as one of UNACCEPTABLE_MIME_TYPES or a failed
 * transfer. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final String toPath = intent.getStringExtra("did.chicapps.hillsongworship.extra.TO_PATH");
    // Sent before connecting, so receivers see DOWNLOADING even for a request that then fails.
    broadcast(intent, "DOWNLOADING");
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(
              intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI")).openConnection();
      try
      {
        String accept = intent.getStringExtra("did.chicapps.hillsongworship.extra.ACCEPT_HEADER");
        if (accept != null)
          connection.setRequestProperty("Accept", accept);
        // getResponseCode sends the request, so the Accept header must be set before this call.
        int code = connection.getResponseCode();
        // Any code from 400 up fails, with a message such as "HTTP 404 Not Found".
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        String type = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "did.chicapps.hillsongworship.extra.UNACCEPTABLE_MIME_TYPES");
        // Parameters are cut off before the exact match, so "text/html; charset=utf-8" is checked
        // as "text/html".
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
          throw new IOException("Unacceptable content type " + type);
        // This is -1 when the server gives no length, and PROGRESS then carries a TOTAL_BYTES of
        // -1.
        long total = connection.getContentLengthLong();
        long done = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(toPath))
        {
          byte[] buffer = new byte[8192];
          for (int count; (count = in.read(buffer)) > 0; )
          {
            out.write(buffer, 0, count);
            done += count;
            // One broadcast per chunk read, sent on a copy of the request so the byte counts stay
            // off it; a 10-byte body usually gives one PROGRESS with PROGRESS_BYTES 10.
            broadcast(new Intent(intent)
                    .putExtra("did.chicapps.hillsongworship.extra.PROGRESS_BYTES", done)
                    .putExtra("did.chicapps.hillsongworship.extra.TOTAL_BYTES", total), "PROGRESS");
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
      // Sent only after the streams are closed, so the file is complete when receivers look at it.
      broadcast(intent, "DOWNLOADED");
    }
    catch (IOException e)
    {
      new File(toPath).delete();
      broadcast(new Intent(intent).putExtra(
              "did.chicapps.hillsongworship.extra.ERROR_MESSAGE", e.toString()), "ERROR");
    }
  }

  private void broadcast(Intent request, String event)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("did.chicapps.hillsongworship.FileDownloader.broadcast." + event)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
