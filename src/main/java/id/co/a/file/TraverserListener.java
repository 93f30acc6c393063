package id.co.a.file;

import id.co.a.util.ResultCode;

/**
 * We are using observer pattern in this class. The observers are the ones who want to
 * be notified when a file is been read.
 * 
 */
public interface TraverserListener {
	/**
	 * Called when reading of file starts
	 */
	public void onStart( FileTraverser aSender );
	/**
	 * Called when data is read from a file
	 * @param aIndex is the index of the file being read
	 */
		public void onData( FileTraverser aSender, int aIndex, byte[] data, int len );
	/**
	 * Called when the traversal has finished or failed, with the given result
	 */
	public void onError( FileTraverser aSender, ResultCode error );
}
