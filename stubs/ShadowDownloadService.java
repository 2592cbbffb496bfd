package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's download service, a shadow registered in robolectric.properties: enqueue
 * downloads over HTTP on a thread, query reports progress, a whole file is broadcast. Call reset()
 * first.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService {

    static class Download {
        volatile long bytes;
        volatile long total = -1;
        String file;
    }

    /** Every download since reset(); a download's id is its index. */
    private static final List<Download> downloads = new CopyOnWriteArrayList<>();

    public static void reset() {
        downloads.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        Download download = new Download();
        download.file = shadowRequest.getDestination().getPath();
        downloads.add(download);
        long id = downloads.size() - 1;
        new Thread(() -> {
            try {
                URLConnection connection = new URL(shadowRequest.getUri().toString()).openConnection();
                download.total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; download.bytes += n) {
                        out.write(buffer, 0, n);
                    }
                }
                Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(complete));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // The cursor has only these four columns, so getColumnIndex gives -1 for COLUMN_STATUS
        // here, unlike DownloadManager, whose query cursor includes it.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_FILENAME});
        for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
            // An unknown id throws IndexOutOfBoundsException here, where DownloadManager would
            // just return no row for it.
            Download download = downloads.get((int) id);
            cursor.addRow(new Object[] {id, download.bytes, download.total, download.file});
        }
        return cursor;
    }
}
