/*
 * A client binds, takes the service from CleanerServiceBinder, sets an OnActionListener, and then
 * calls cleanCache or killAllProcesses. Each job's start, progress and end callbacks reach the
 * listener on the main thread around its background work, so the listener must be set before
 * either call. cleanCache resets mCacheSize on its worker thread and then fills it there, so
 * getCacheSize holds the last run's total once onCleanCompleted has fired.
 */
package com.solsarel.app.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.solsarel.app.objects.AppsListItem;

import java.io.File;
import java.util.List;

/**
 * Cleans the app's cache and kills other apps' background processes, each job in an AsyncTask.
 */
public class CleanerService extends Service {

    /**
     * The clean and kill jobs call these from AsyncTask's onPreExecute, onProgressUpdate and
     * onPostExecute, all on the main thread.
     */
    public interface OnActionListener {
        void onScanStarted(Context ctx);

        void onScanProgressUpdated(Context ctx, int current, int max);

        void onScanCompleted(Context ctx, List<AppsListItem> apps);

        void onCleanStarted(Context ctx);

        void onCleanCompleted(Context ctx, boolean cacheCleaned);

        void onKillStarted(Context ctx);

        void onKillCompleted(Context ctx, boolean processKilled);

        void onKillProgress(Context ctx, String processKilled);
    }

    /**
     * onBind returns this, so a client in the same process can cast the IBinder and call the
     * service directly.
     */
    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    private final IBinder mBinder = new CleanerServiceBinder();
    private OnActionListener mOnActionListener;
    /**
     * Written by the worker thread in cleanCache, through deleteContents.
     */
    private long mCacheSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /** Bytes deleted by the last cleanCache. */
    public long getCacheSize() {
        return mCacheSize;
    }

    public void cleanCache() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                mOnActionListener.onCleanStarted(CleanerService.this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Reset on every run, so a second run over already empty dirs reports 0 rather
                // than the earlier total.
                mCacheSize = 0;
                boolean cleaned = deleteContents(getCacheDir());
                File external = getExternalCacheDir();
                // A null external dir, meaning external storage is unavailable, counts as cleaned.
                // cleaned comes last so that a failure in the internal dir never skips the
                // external one.
                return (external == null || deleteContents(external)) && cleaned;
            }

            @Override
            protected void onPostExecute(Boolean cleaned) {
                mOnActionListener.onCleanCompleted(CleanerService.this, cleaned);
            }
        }.execute();
    }

    /** Deletes everything under dir, adding each deleted file's size; false when any stays. */
    private boolean deleteContents(File dir) {
        boolean all = true;
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable dir, and that counts as nothing left.
        if (files == null) {
            return true;
        }
        for (File file : files) {
            long length = 0;
            // Directories add no length of their own, so only file sizes count. For example,
            // sub/b.tmp of 100 bytes plus an external c.tmp of 50 bytes gives 150.
            if (file.isDirectory()) {
                // The recursive call comes before && all, so an earlier failure never skips a
                // subdirectory. The subdirectory must be emptied first because File.delete removes
                // only an empty directory.
                all = deleteContents(file) && all;
            } else {
                length = file.length();
            }
            // A size is added only when the delete succeeds, so files that stay are not counted.
            if (file.delete()) {
                mCacheSize += length;
            } else {
                all = false;
            }
        }
        return all;
    }

    public void killAllProcesses() {
        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                mOnActionListener.onKillStarted(CleanerService.this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Goes through every installed package but never this app's own.
                for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
                    if (!info.packageName.equals(getPackageName())) {
                        activityManager.killBackgroundProcesses(info.packageName);
                        // Each package name reaches onKillProgress on the main thread after its
                        // kill request, in the order the package list gives.
                        publishProgress(info.packageName);
                    }
                }
                // Always true, because killBackgroundProcesses returns nothing that could report a
                // failure.
                return true;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                mOnActionListener.onKillProgress(CleanerService.this, values[0]);
            }

            @Override
            protected void onPostExecute(Boolean killed) {
                mOnActionListener.onKillCompleted(CleanerService.this, killed);
            }
        }.execute();
    }
}
