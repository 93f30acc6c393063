package id.co.a.file;

import android.content.Context;

import id.co.a.util.FileUtils;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;

import java.io.File;
import java.util.Comparator;

/**
 * This class allows access files that share a common prefix.
 * IMPORTANT: Apart from onStart and onError callbacks, onData callback may be called more than once
 * 
 *
 */
public class FileTraverser {
    /**
     * Android context that is required for file operations
     */
	private Context context;
	/**
	 * The buffer size of file is 512 
	 */
	private final int bufferSize = 512;
	/**
	 * the header that is passed on before the content of every file but the first
	 */
	private String header;
	/**
	 * The list of files with the given prefix name
	 */
	private String[] fileNames;
	/**
	 * The iteration index of the files in {@link FileTraverser#fileNames}
	 */
	private int currentIndex = 0;
	/**
	 * The listener that wishes to be notified when a file has been read
	 */
	private TraverserListener listener;
	/**
	 * Observes the reading of each single file
	 */
	private final ReadObserver observer = new ReadObserver() {
		
		@Override
		public void onStart( FileReaderTask aSender ) {
			Logger.log("JFilesTraveller","We are starting!");
			// Header bytes are sent before every file except the first; the length passed is
			// header.length(), which equals the byte count only for single-byte characters.
			if( listener!= null && currentIndex > 0 && header != null && header.length() > 0) {
				listener.onData(FileTraverser.this, currentIndex, header.getBytes(), header.length());
			}
		}
		
		@Override
		public void onError(FileReaderTask aSender, ResultCode error) {
			Logger.log("JFilesTraveller","We are done with error: " + error.toString());
			// open the next file
			if( currentIndex < fileNames.length - 1) {
				currentIndex++;
				openFile(currentIndex, bufferSize);
			} else {
				// it was the last file. done
				if( listener != null ) {
					// Final completion is always reported as KErrNone.
					listener.onError( FileTraverser.this, ResultCode.KErrNone );
				}
			}
			
		}
		
		@Override
		public void onData(FileReaderTask aSender, byte[] data, int len) {
			Logger.log("JFilesTraveller","onReading - aLength: " + len);
			if( listener != null ) {
				listener.onData(FileTraverser.this, currentIndex, data, len);
			}
			// Decodes every chunk with the default charset just for logging, splitting multibyte
			// characters at chunk edges.
			Logger.log("JFilesTraveller","onReading: " + new String(data, 0, len));
		}
	};
	
	/**
	 * Gets the list of file names that are passed to the caller from the {@link File} list
	 * @param filesList the list of {@link File}
	 * @return the list of {@link String} filenames
	 */
	private static String[] toFileNames(File[] filesList) {
		String[] retVal;
		if( filesList == null ) { 
			retVal = null;
		}else {
			retVal = new String[filesList.length];
			for( int i = 0 ; i < retVal.length ; i ++ ) {
				retVal[i] = filesList[i].getName();
				Logger.log("JFilesTraveller","getListOfFilenames - file: " + retVal[i]);
			}
		}
		return retVal;
	}
	
	/**
	 * This method is invoked when the next file with the given prefix is been read
	 * @param aStartIndex is the index that we want to start file reading
	 * @param bufferSize is the size of the file reading buffer size
	 */
	private void openFile(int aStartIndex, int bufferSize) {
		// Only reached with an index past the end, reported as KErrNotFound.
		if(aStartIndex >= fileNames.length) {
			// this is the file out of range. report it
			if( listener != null ) {
				listener.onError(this, ResultCode.KErrNotFound);
			}
		} else {
			// Files are read one at a time; the next task starts from the previous task's
			// completion.
			new FileReaderTask(context, observer, fileNames[aStartIndex], bufferSize).execute();
		}
	}
	
	/**
	 * Constructor that takes the context, subscriber and file prefix
	 * @param aContext is the android context used to read the file
	 * @param aListener is the {@link TraverserListener} listening to file reading operation
	 * @param aFilePrefix is the prefix of the files that needs to be read
	 * @param aHeader is the header for the traverser
	 */
	public FileTraverser(Context aContext, TraverserListener aListener, String aFilePrefix, String aHeader) {
		context = aContext;
		listener = aListener;
		// NOTE: a prefix name can't have regular expressions
		fileNames = toFileNames( FileUtils.listFiles(aContext, aFilePrefix, (Comparator<File>)null ));
		header = aHeader;
	}
	
	/**
	 * This is the method that starts the file iteration.
	 */
	public void start() 
	{
		if( listener != null ) {
			listener.onStart(this);
		}
		// An empty or unreadable file list is reported as KErrArgument right after onStart.
		if( fileNames == null || fileNames.length == 0 ) {
			if( listener != null ) {
				listener.onError(this, ResultCode.KErrArgument );
			}
			return;
		}
		currentIndex = 0;
		openFile(currentIndex, bufferSize);
	}
}
