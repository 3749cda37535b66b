package net.bradavan.usbplayer.tasks;

import android.content.Context;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps a Handler for progress messages to the screen that started it, and
 * loads as soon as the loader is started. Stopping does not cancel the load and deliverResult is
 * not overridden, so the result of a stopped load (BackupTask's "break") still reaches
 * onLoadFinished.
 */
public abstract class MyAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    public Handler mHandler;

    public MyAsyncTaskLoader(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    protected void onStartLoading() {
        // Each start runs a new load; a load still running is cancelled by forceLoad and its
        // result dropped.
        forceLoad();
    }
}
