/*
 * Runs download requests one at a time on the IntentService worker, while the main thread can
 * record cancellations at any moment. The two share only cancelledUpTo: onStartCommand writes it,
 * and onHandleIntent reads it before connecting and after every chunk. A cancel, an IOException or
 * a failed rename deletes the .part file, and TO_PATH is written only by the final rename.
 */
package com.soltevo.aghany_husa;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one start request at a time on its worker thread, with
 * ACCEPT_HEADER as its Accept header. A response that is not 200 or whose type is among
 * UNACCEPTABLE_MIME_TYPES (a web page where audio was asked for) is an error. The body goes to a
 * ".part" file beside TO_PATH, which takes its place once complete. Each step is broadcast with
 * the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; -1 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * <p>
 * A CANCEL request is taken at once, even while a download runs: it stops every request for its
 * FROM_URI made up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

  private static final String CANCEL = "com.example.aghany_husa.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.example.aghany_husa.FileDownloader.broadcast.";

  /**
   * Holds the latest cancelled TIMESTAMP for each FROM_URI, and entries are overwritten, never
   * removed. A request stamped at or before its URI's entry counts as cancelled: with 1000 stored,
   * requests stamped 900 and 1000 stop, and one stamped 1100 runs.
   */
  private final Map<String, Long> cancelledUpTo = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  /** A CANCEL is taken here, on the main thread, so that the running download sees it. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Recorded here rather than queued, because the worker may be busy with the very download this
    // should stop. A CANCEL without TIMESTAMP takes the current time, so it covers every request
    // made before it.
    if (CANCEL.equals(intent.getAction())) {
      cancelledUpTo.put(intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI"),
          intent.getLongExtra("com.example.aghany_husa.extra.TIMESTAMP", System.currentTimeMillis()));
    }
    // The CANCEL is still queued, and onHandleIntent drops it when its turn comes.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (CANCEL.equals(request.getAction())) {
      return;
    }
    File target = new File(request.getStringExtra("com.example.aghany_husa.extra.TO_PATH"));
    File partial = new File(target.getPath() + ".part");
    // A request cancelled while it waited in the queue is reported without ever connecting.
    if (isCancelled(request)) {
      send(report("CANCELLED", request));
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.aghany_husa.extra.FROM_URI")).openConnection();
      connection.setRequestProperty("Accept", request.getStringExtra("com.example.aghany_husa.extra.ACCEPT_HEADER"));
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        sendError(request, connection.getResponseCode() + " " + connection.getResponseMessage());
        return;
      }
      // Keeps the bare type, so "text/html; charset=UTF-8" gives "text/html". Without a
      // Content-Type header, String.valueOf gives the string "null".
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.aghany_husa.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        sendError(request, "Unacceptable content type " + type);
        return;
      }
      send(report("DOWNLOADING", request));

      // Is -1 when the length is unknown, and then done == total below is never true.
      long total = connection.getContentLength();
      long done = 0;
      // Starting at 0 makes the first chunk always send a report.
      long reportedAt = 0;
      boolean cancelled = false;
      byte[] buffer = new byte[8192];
      int count;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
        while (!cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          done += count;
          // At most four reports a second, and one when the last byte is in.
          long now = System.currentTimeMillis();
          if (now - reportedAt >= 250 || done == total) {
            reportedAt = now;
            send(report("PROGRESS", request)
                .putExtra("com.example.aghany_husa.extra.PROGRESS_BYTES", done)
                .putExtra("com.example.aghany_husa.extra.TOTAL_BYTES", total));
          }
          // Checked after each chunk, so a cancel stops the download within one read of up to 8192
          // bytes; that chunk is already in the .part file.
          cancelled = isCancelled(request);
        }
      }
      if (cancelled) {
        partial.delete();
        send(report("CANCELLED", request));
      } else if (partial.renameTo(target)) {
        send(report("DOWNLOADED", request));
      } else {
        partial.delete();
        sendError(request, "Unable to write " + target);
      }
    } catch (IOException e) {
      // The .part file may be half written or never created; delete then just returns false.
      partial.delete();
      sendError(request, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private boolean isCancelled(Intent request) {
    Long upTo = cancelledUpTo.get(request.getStringExtra("com.example.aghany_husa.extra.FROM_URI"));
    // A request without TIMESTAMP counts as 0, so any cancel for its URI stops it.
    return upTo != null && upTo >= request.getLongExtra("com.example.aghany_husa.extra.TIMESTAMP", 0);
  }

  private static Intent report(String what, Intent request) {
    // Copies every extra of the request, so receivers can tell which FROM_URI and TO_PATH a report
    // is about; the action is BROADCAST plus the step name.
    return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  private void sendError(Intent request, String message) {
    send(report("ERROR", request).putExtra("com.example.aghany_husa.extra.ERROR_MESSAGE", message));
  }

  private void send(Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
