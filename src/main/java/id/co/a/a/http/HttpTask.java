/*
 * Abstract base that carries a request, its listener and two timeouts into a background run, and
 * turns the AsyncTask end callbacks into listener calls.
 */
package id.co.a.a.http;

import android.os.AsyncTask;

/**
 * Runs one request in the background and hands the response to the listener on the UI thread.
 * Raw AsyncTask: subclasses override doInBackground(Object[]); start it with execute(new Void[0]).
 */
public abstract class HttpTask extends AsyncTask {

    protected final Request2            request;
    protected final HttpEventListener   callback;
    /**
     * Set by the creator before the task starts.
     */
    protected int                       connectTimeout;
    protected int                       readTimeout;

    public HttpTask(final Request2 request, final HttpEventListener callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A result that is neither a Response2 nor null fails this cast.
        if (callback != null) {
            callback.onResponse(HttpError.KErrNone, (Response2) result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        // AsyncTask runs this instead of onPostExecute once cancel takes effect, so a run reports
        // only once.
        if (callback != null) {
            callback.onError(HttpError.KErrCancel);
        }
    }
}
