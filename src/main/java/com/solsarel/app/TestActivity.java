/*
 * Measures download speed: it queues a fixed test file through the system DownloadManager, polls
 * the download on a Handler to move a needle and a rate label while bytes arrive, and on the
 * completion broadcast computes a final rate, rates the network, deletes the file and shows the
 * Done and Test Again buttons. A background AsyncTask fetches JSON from a public IP lookup service
 * in parallel and fills the IP and ISP labels. The polling runnable and the receiver share id,
 * startTime, total, uri and currentDegree, which downloadTest and the loop set before the receiver
 * reads them.
 */
package com.solsarel.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarel.app.objects.Task;
import com.solsarel.app.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {

    private DownloadManager manager;
    private TextView speed;
    private long id, startTime, total;
    private ImageView needle;
    private Button btnDone, btnTestAgain;
    private TextView txtStatus, txtIP, txtISP;
    private Handler h;
    private String uri;
    private SharedPreferences mSharedPreferences;
    private ArrayList<Task> dataSet = new ArrayList<>();

    /**
     * Acts as a flag: 0 until the first downloadTest registers the receiver, then 1, so later runs
     * skip a second registration and onDestroy knows to unregister.
     */
    private int receiverRegistered = 0;

    private boolean isDownload = false;

    /**
     * Needle angle the next rotation starts from; the polling loop advances it and downloadTest
     * resets it to 0.
     */
    private float currentDegree = 0f;

    BroadcastReceiver broadcast = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Elapsed milliseconds since downloadTest set startTime; forced to 1 when zero so
                // the division below cannot divide by zero.
                Long endTime = System.currentTimeMillis();
                Long totaltime = endTime - startTime;
                if (totaltime == 0) {
                    totaltime = 1l;
                }
                // The field total is the file size in bytes stored by the polling loop, so this is
                // bytes per millisecond times 3, the same unit the loop shows; for example
                // 10,000,000 bytes over 5,000 ms gives 2,000 times 3, or 6,000.
                Long total = TestActivity.this.total * 3 / totaltime;
                // Reads a stored "speed" value defaulting to 0; a computed result below it is
                // replaced by that value plus 50.
                long speedOld = mSharedPreferences.getLong("speed", 0);
                if (total < speedOld) {
                    total = speedOld + 50;
                }
                // Multiplying by 1000 turns the per-millisecond figure into a per-second size for
                // formatting, so 6,000 shows as about 6 MB/sec.
                speed.setText(Formatter.formatShortFileSize(getApplicationContext(), total * 1000) + "/sec");
                float deg = Utils.getDegree(total);
                RotateAnimation r = new RotateAnimation(currentDegree, deg, needle.getWidth() / 2f, needle.getHeight() / 2f);
                // The same figure picks the label: 6,000 is not below 5000, so the status ends in
                // EXCELLENT.
                txtStatus.setText(ctx.getResources().getText(R.string.speed_network) + getStatusNetWork(total));
                r.setDuration(5000);
                // Keeps the needle at its final angle after the 5-second animation ends.
                r.setFillAfter(true);
                needle.startAnimation(r);
                needle.refreshDrawableState();
                isDownload = false;
                btnDone.setVisibility(View.VISIBLE);
                btnTestAgain.setVisibility(View.VISIBLE);

                // uri holds the local filename captured by the polling loop; deleting it removes
                // the test file, and any exception is only printed.
                try {
                    File fdelete = new File(uri);
                    fdelete.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_test);
        initView();
        downloadTest();
        // Get shared preferences
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }


    private void initView() {
        speed = findViewById(R.id.txtResult);
        needle = findViewById(R.id.needle);
        btnDone = findViewById(R.id.btnDone);
        btnTestAgain = findViewById(R.id.btnTestAgain);
        txtStatus = findViewById(R.id.txtStatus);
        txtIP = findViewById(R.id.txtIP);
        txtISP = findViewById(R.id.txtISP);

        btnTestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtStatus.setText("");
                downloadTest();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        h = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void downloadTest() {
        // Drops polls still queued from an earlier run so Test Again does not leave two loops
        // posting at once.
        h.removeCallbacksAndMessages(null);
        new DetectIPAsynTask().execute();
        btnDone.setVisibility(View.GONE);
        btnTestAgain.setVisibility(View.GONE);
        currentDegree = 0;
        downloadFile("test", "http://mirror.internode.on.net/pub/test/10meg.test5");
        // The receiver is registered on the first run only; it stays registered across later runs.
        if (receiverRegistered == 0) {
            registerReceiver(broadcast, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Both the polling loop and the receiver measure elapsed time from this moment.
        startTime = System.currentTimeMillis();
        receiverRegistered = 1;
    }

    public void downloadFile(String fileName, String src) {

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(src.replace("https://", "http://")));
        // The SDK check gates the media-scan and hidden-notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName );
        request.setVisibleInDownloadsUi(true);
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The returned id is what the polling query filters on to find this download.
        id = manager.enqueue(request);
        isDownload = true;

        try {
            // Each run re-posts itself with zero delay, so it keeps polling on the main thread
            // until downloadTest or onDestroy removes the handler's callbacks.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    //re-schedule it for execution again.
                    h.postDelayed(this, 0);
                    //Construct a query to the download manager about the current download.

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);
                    Cursor c = manager.query(q);
                    //Move the cursor to the first (and only row)
                    c.moveToFirst();
                    Integer bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    Long endTime = System.currentTimeMillis();
                    // Math.max keeps the divisor at least 1; the division below is on whole
                    // numbers, so 2,500,999 bytes after 1,000 ms gives a rate of 2,500.
                    Long totaltime = Math.max(1, endTime - startTime);
                    // Average download rate in bytes per millisecond
                    Long downloadRate = bytes_downloaded / totaltime;

                    uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                    // The size is copied into the field so the completion receiver can compute its
                    // final rate from it.
                    Integer total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    TestActivity.this.total = total;
                    // The display moves only while the file is incomplete; the final reading comes
                    // from the receiver.
                    if (bytes_downloaded < total) {
                        try {
                            needle = findViewById(R.id.needle);
                            speed.setText(Formatter.formatShortFileSize(getApplicationContext(), downloadRate * 3 * 1000) + "/sec");

                            // The rate times 3 goes through Utils.getDegree to get the needle
                            // angle, and the rotation runs about the needle's center from the last
                            // angle.
                            float deg = Utils.getDegree(downloadRate * 3);
                            RotateAnimation r = new RotateAnimation(currentDegree, deg, needle.getWidth() / 2f, needle.getHeight() / 2f);
                            r.setDuration(5000);
                            needle.startAnimation(r);
                            // Saved so the next poll animates on from where this one ends.
                            currentDegree = deg;
                        } catch (Exception e) {
                        }
                    }
                    // Each poll opens a fresh cursor, so it is closed every run.
                    c.close();
                }
            };
            // isDownload was just set true above, so the first poll is always posted here.
            if (isDownload) {
                h.postDelayed(r, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only when downloadTest has registered the receiver.
        if (receiverRegistered == 1) {
            unregisterReceiver(broadcast);
        }
        // Removes the polling loop and any queued updates so nothing runs after the activity is
        // destroyed.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private String getStatusNetWork(long kb) {
        String result;
        // Thresholds apply to the receiver's per-millisecond figure: below 1000 is POOR, 1000 to
        // 4999 is GOOD, 5000 and up is EXCELLENT.
        if (kb < 1000) {
            result = "POOR";
        } else if (kb >= 1000 && kb < 5000) {
            result = "GOOD";
        } else {
            result = "EXCELLENT";
        }
        return result;
    }

    class DetectIPAsynTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            String urlString = "http://ip-api.com/json"; // URL to call
            String line = null;
            String result = "";

            URL url = null;
            try {
                url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = br.readLine()) != null) {
                    // Rebuilds the whole response body, adding a newline after each line read.
                    result += line + "\n";
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException; onPostExecute then returns early and the IP and
            // ISP labels stay unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                return;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                // The response's query field fills the IP label and its org field the ISP label; a
                // missing key throws JSONException, which is only printed.
                txtIP.setText(jsonObject.get("query").toString());
                txtISP.setText(jsonObject.get("org").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
