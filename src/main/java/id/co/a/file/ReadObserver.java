package id.co.a.file;

import id.co.a.util.ResultCode;

/**
 * We are using observer pattern in this class. The observers are the ones who want to be notified when a file is been read
 * 
 *
 */
public interface ReadObserver {
	/**
	 * When reading just started
	 */
	public void onStart( FileReaderTask aSender );
	/**
	 * Data was read from file
	 */
	public void onData( FileReaderTask aSender, byte[] data, int len );
	/**
	 * Reading has finished or was cancelled, with the given result
	 */
	public void onError( FileReaderTask aSender, ResultCode error );
}
