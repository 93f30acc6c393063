/*
 * Callbacks for the error, progress and response events of an HTTP exchange.
 */
package id.co.a.a.http;

public interface HttpEventListener {
	void onError(HttpError error);
	void onProgress(HttpError error, double percentage);
	void onResponse(HttpError error, Response2 response);
}
