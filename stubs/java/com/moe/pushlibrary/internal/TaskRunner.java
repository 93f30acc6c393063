// Stand-in for the MoEngage SDK's TaskRunner: runs a callback's background step on AsyncTask's executor and its
// post-execute step on the main thread.
package com.moe.pushlibrary.internal;

import android.content.Context;
import android.os.AsyncTask;

class TaskRunner<P, R> extends AsyncTask<Object, Void, R> {

    interface TaskCallback<P, R> {
        R doInBackground(Context context, P param);

        void onPostExecute(Context context, R result);
    }

    private final TaskCallback<P, R> callback;
    private final P param;
    private final Context context;

    TaskRunner(TaskCallback<P, R> callback, P param, Context context) {
        this.callback = callback;
        this.param = param;
        this.context = context;
    }

    @Override
    protected R doInBackground(Object... unused) {
        return callback.doInBackground(context, param);
    }

    @Override
    protected void onPostExecute(R result) {
        callback.onPostExecute(context, result);
    }
}
