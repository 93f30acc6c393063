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
        // Cancellation is read once here; later cancellation does not reach the fetcher, which
        // only sees this value.
        HttpFetcher fetcher = new HttpFetcher(request, callback);
        fetcher.connectTimeout = connectTimeout;
        fetcher.readTimeout = readTimeout;
        return fetcher.execute(this.isCancelled());
    }
}
