/*
 * Empty type that Gson parses send responses into.
 */
package id.co.a.a.logging;

public class LogEntry {
}
