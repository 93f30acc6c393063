/*
 * Receives failure, progress and completion callbacks for an HttpRequest, each carrying an int
 * code.
 */
package id.co.a.a.http;

public interface HttpManagerObserver {
	void onFailure(HttpRequest request, int responseCode);
	void onProgress(HttpRequest request, int responseCode, double progress);
	void onComplete(HttpRequest request, int responseCode, Response2 response);
}
