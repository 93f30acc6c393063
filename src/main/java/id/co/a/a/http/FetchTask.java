package id.co.a.a.http;

public class FetchTask extends HttpTask {

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are passed on but fetch does not use them.
        return fetch((Void[]) params);
    }

    public FetchTask(final GetRequest request,
                     final HttpEventListener callback) {
        super(request, callback);
    }

    protected Response2 fetch(Void... params) {
        // Cancellation is read once here; later cancellation does not reach the fetcher, which
        // only sees this value.
        return new HttpFetcher(request, callback).execute(this.isCancelled());
    }
}
