/*
 * Passed to every listener call: KErrNone with a completed response, KErrCancel on cancellation.
 */
package id.co.a.a.http;

/**
 * Outcome of one HTTP exchange as told to an HttpEventListener.
 */
public enum HttpError {
	KErrNone,
	KErrCancel
}
