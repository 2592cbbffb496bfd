package com.solsarel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solsarel.app.adapter.SpacesItemDecoration;
import com.solsarel.app.adapter.TaskAdapter;
import com.solsarel.app.objects.AppsListItem;
import com.solsarel.app.objects.Task;
import com.solsarel.app.service.CleanerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to CleanerService and reports its clean and kill progress, then opens DoneActivity ten
 * seconds after killing completes.
 */
public class SpeedUpActivity extends Activity implements View.OnClickListener, CleanerService.OnActionListener {

    private RecyclerView recyclerView;
    private ArrayList<Task> dataSet = new ArrayList<>();
    private TextView txtStatus, txtCleaned;
    private Handler handler;
    private CleanerService mCleanerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speedup);
        txtStatus = findViewById(R.id.txtStatus);
        txtCleaned = findViewById(R.id.txtCleaned);

        initView();
        // Bound through the application context, so onDestroy must unbind through that same
        // context. The handler is created after this call but still in time, because
        // onServiceConnected is delivered on the main thread only after onCreate returns.
        getApplication().bindService(new Intent(this, CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unbindService(mServiceConnection);
        handler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerViewTask);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        TaskAdapter adapter = new TaskAdapter(dataSet);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacesItemDecoration(0));
    }

    @Override
    public void onClick(View v) {

    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name    The concrete component name of the service that has
         *                been connected.
         * @param service The IBinder of the Service's communication channel,
         *                which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registering the listener before starting work is required; otherwise the start and
            // progress callbacks for these two calls would reach no one.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();

            mCleanerService.setOnActionListener(SpeedUpActivity.this);

            mCleanerService.cleanCache();
            mCleanerService.killAllProcesses();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches this activity before dropping the reference, so the service holds no
            // listener pointing at a dead connection.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;
        }
    };

    @Override
    public void onScanStarted(Context ctx) {

    }

    @Override
    public void onScanProgressUpdated(Context ctx, int current, int max) {

    }

    @Override
    public void onScanCompleted(Context ctx, List<AppsListItem> apps) {

    }

    @Override
    public void onCleanStarted(Context ctx) {
        Log.d("NEXTS", "onCleanStarted");
    }

    @Override
    public void onCleanCompleted(Context ctx, boolean cacheCleaned) {
        Log.d("NEXTS", "onCleanCompleted");
    }

    @Override
    public void onKillStarted(Context ctx) {
        Log.d("NEXTS", "onKillStarted");
        // UI changes are posted to the main-thread handler, so they are applied there whichever
        // thread runs the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText("Start Kill ");
            }
        });

    }

    @Override
    public void onKillCompleted(Context ctx, boolean processKilled) {
        Log.d("NEXTS", "onKillCompleted");
        txtCleaned.setText("CLEANED " + Formatter.formatShortFileSize(ctx, mCleanerService.getCacheSize()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText("Kill process background completed");
            }
        });
        // 10000 ms keeps the final status on screen for ten seconds. CLEAR_TOP plus finish() means
        // this screen is not left on the back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SpeedUpActivity.this, DoneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }, 10000);

    }

    @Override
    public void onKillProgress(Context ctx, final String processKilled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText("Killing... " + processKilled);
            }
        });
    }
}
