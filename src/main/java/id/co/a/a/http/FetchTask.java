package id.co.a.a.http;

public class FetchTask extends HttpTask {

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are passed on but fetch does not use them.
        return fetch((Void[]) params);
    }

    public FetchTask(final Request2 request,
                     final HttpEventListener callback) {
        super(request, callback);
    }

    protected Response2 fetch(Void... params) {
        // Cancellation is read once here; a later cancel(true) reaches the fetcher as an interrupt
        // of this thread.
        HttpFetcher fetcher = new HttpFetcher(request, callback);
        fetcher.connectTimeout = connectTimeout;
        fetcher.readTimeout = readTimeout;
        return fetcher.execute(this.isCancelled());
    }
}
