/*
 * Runs HTTP requests by numbered slot. prepare, or one of its aliases, stores a Request2 in a
 * slot. The four-argument send wraps it in a FetchTask and starts it, and the task's listener
 * calls back the observer with the slot id. The requests and tasks arrays are indexed alike and
 * hold the latest value for each slot; cancel walks the task array.
 */
package id.co.a.a.http;

import android.os.AsyncTask;

import id.co.a.util.ResultCode;

/**
 * A fixed number of request slots (ids 0..slotCount-1). A request is loaded into a slot, then the
 * slot is sent: the request runs in the background and the observer hears of it on the UI thread
 * with the slot id. Transport errors come as a response whose status code is a negative ResultCode
 * value; a cancelled slot calls onFailure.
 */
public class HttpRequest {

    /**
     * Both arrays hold one entry per slot and start empty. A slot keeps its request after sending,
     * so the same request can be sent again.
     */
    private final Request2[]            requests;
    private final HttpTask[]            tasks;
    private final HttpManagerObserver   observer;

    public HttpRequest(int slotCount, HttpManagerObserver observer) {
        this.requests = new Request2[slotCount];
        this.tasks = new HttpTask[slotCount];
        this.observer = observer;
    }

    /**
     * Loads a request into a slot, replacing the one loaded before.
     */
    public ResultCode prepare(int id, Request2 request) {
        if (id < 0 || id >= requests.length) return ResultCode.KErrArgument;
        requests[id] = request;
        return ResultCode.KErrNone;
    }

    /**
     * setRequest, addRequest and the two-argument send only store the request; nothing runs until
     * the four-argument send.
     */
    public ResultCode setRequest(int id, Request2 request) {
        return prepare(id, request);
    }

    public ResultCode addRequest(int id, Request2 request) {
        return prepare(id, request);
    }

    public ResultCode send(int id, Request2 request) {
        return prepare(id, request);
    }

    /**
     * Starts the request loaded in the slot; timeouts are in milliseconds. The poll flag is
     * accepted as callers pass it.
     */
    public ResultCode send(final int id, boolean poll, int connectTimeout, int readTimeout) {
        if (id < 0 || id >= requests.length) return ResultCode.KErrArgument;
        // An empty slot is reported as KErrNotReady here rather than failing later in the
        // background.
        if (requests[id] == null) return ResultCode.KErrNotReady;

        HttpTask task = new FetchTask(requests[id], new HttpEventListener() {
            @Override
            public void onError(HttpError error) {
                // Each callback checks the observer, so with a null observer every outcome is
                // dropped.
                if (observer != null) observer.onFailure(HttpRequest.this, id);
            }

            @Override
            public void onProgress(HttpError error, double percentage) {
                if (observer != null) observer.onProgress(HttpRequest.this, id, percentage);
            }

            @Override
            public void onResponse(HttpError error, Response2 response) {
                if (observer != null) observer.onComplete(HttpRequest.this, id, response);
            }
        });
        // Set before the task starts, because the background run reads them.
        task.connectTimeout = connectTimeout;
        task.readTimeout = readTimeout;
        // Replaces the slot's earlier task, so cancel() reaches only the latest task started in
        // each slot.
        tasks[id] = task;
        // The thread pool lets slots run side by side instead of queueing on AsyncTask's serial
        // default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return ResultCode.KErrNone;
    }

    public ResultCode execute(int id, boolean poll, int connectTimeout, int readTimeout) {
        return send(id, poll, connectTimeout, readTimeout);
    }

    /**
     * Cancels every running slot; each one reports onFailure.
     */
    public void cancel() {
        // Finished tasks stay in the array; cancelling one of them has no effect.
        for (HttpTask task : tasks) {
            if (task != null) task.cancel(true);
        }
    }

    public void a() {
        cancel();
    }
}
