package id.co.a.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import id.co.a.util.ByteArrays;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is used to read contents of a context's file
 *
 * 
 */

public class FileReaderTask extends AsyncTask<Void,Void,ResultCode> {
	/**
	 * Android context required to perform read operations
	 */
	private final Context context;
	/**
	 * The observer that wishes to be notified when a file has been read
	 */
	private final ReadObserver observer;
	/**
	 * The file name that is been read
	 */
	private final String fileName;
	/**
	 * The amount of bytes that are read at each iteration
	 */
	private final int bufferSize;

	@Override
	protected void onPreExecute() {
		Logger.log("JAsyncFileReaderTask","onPreExecute - start");

		if( observer != null ) {
			Logger.log("JAsyncFileReaderTask","onPreExecute - propagating to observer");
			observer.onStart(this);
		}

		Logger.log("JAsyncFileReaderTask","onPreExecute - exit");
	}

	/**
	 * Runs on the background thread; callbacks on the observer are made on that same thread during
	 * reading.
	 */
	protected ResultCode readFile(Void... params) {
		FileInputStream streamer = null;
		ResultCode result;

		Logger.log("JAsyncFileReaderTask","doInBackground - start");

		// On cancellation, an observer is told directly only on old platforms through
		// handleCancel; newer ones go through onCancelled.
		if (isCancelled()) {
			return handleCancel();
		}

		Logger.log("JAsyncFileReaderTask","doInBackground - check if file name parameter is null");
		if( fileName == null ) {
			return ResultCode.KErrArgument;
		}

		Logger.log("JAsyncFileReaderTask","doInBackground - check the length of file name parameter: " + fileName.length());
		if( fileName.length() <= 0) {
			result = ResultCode.KErrArgument;
		} else {
			int readBytes = 0;
			try {
				
				Logger.log("JAsyncFileReaderTask","doInBackground - opening file: " + fileName);
				
				// open the file
				streamer = context.openFileInput(fileName);
				
				Logger.log("JAsyncFileReaderTask","doInBackground - creating stream buffer with size: " + bufferSize);
				
				// bufferSize must be positive; zero makes read return 0 forever and the loop never
				// ends.
				byte[] fileBuffer = new byte[bufferSize];

				Logger.log("JAsyncFileReaderTask","doInBackground - streaming...");
				
				while (true) {
					if (isCancelled()) {
						closeQuietly(streamer);
						return handleCancel();
					}

					// initialize the buffer
					fileBuffer = ByteArrays.fill(fileBuffer, 0, fileBuffer.length);
					// read data from a file
					readBytes = streamer.read(fileBuffer, 0, fileBuffer.length);
					// end of the file has reached
					if( readBytes == -1 ) {
						Logger.log("JAsyncFileReaderTask","doInBackground - end of streaming");
						result = ResultCode.KErrNone;
						break;
					} 
					// notify the observers
					if( observer != null ) {
						// The buffer is reused on the next pass, so observers must copy data
						// before returning.
						observer.onData(this, fileBuffer, readBytes);
					}
					if( isCancelled() )
					{
						closeQuietly(streamer);
						return handleCancel();
					}
				}
			} catch (FileNotFoundException e) {
				Logger.log("JAsyncFileReaderTask","doInBackground - FileNotFoundException raised with message: " + e.getMessage());
				// can't find file. report it to observers
				closeQuietly(streamer);
				return ResultCode.KErrNotFound;
			} catch (IOException e) {
				Logger.log("JAsyncFileReaderTask","doInBackground - IOException raised with message: " + e.getMessage());
				// some error while reading the file. report it
				closeQuietly(streamer);
				return ResultCode.KErrBadHandle;
			}

			// Closing after a full read is the one case where a close failure changes the result.
			try {
				if(streamer != null ) {
					streamer.close();
				}
			} catch (Exception e) {
				return ResultCode.KErrBadDescriptor;
			}
			Logger.log("JAsyncFileReaderTask","doInBackground - exit");
			
		}

		return result;
	}

	/**
	 * Closes the stream, ignoring any error since the result is already decided
	 */
	private static void closeQuietly(FileInputStream stream) {
		if( stream != null ) {
			try {
				stream.close();
			} catch (Exception e) {
				// the result does not depend on closing
			}
		}
	}

	public FileReaderTask(Context context, ReadObserver aObserver, String aFileName, int aBufferSize) {
		this.context = context;
		this.observer = aObserver;
		this.fileName = aFileName;
		this.bufferSize = aBufferSize;
	}

	/**
	 * Sends the final result on the UI thread; a null result throws in toString.
	 */
	public void deliverResult(ResultCode result) {
		super.onPostExecute(result);
		Logger.log("JAsyncFileReaderTask","onPostExecute - called");
		if( observer != null ) {
			Logger.log("JAsyncFileReaderTask","onPostExecute - propagating error to observer: " + result.toString());
			observer.onError(this, result);
		}

	}

	protected void notifyCancelled(ResultCode result) {
		Logger.log("JAsyncFileReaderTask","onCancelled - called");
		if( observer != null ) {
			// Always reports KErrCancel regardless of the passed result.
			observer.onError(this, ResultCode.KErrCancel);
		}
	}

	/**
	 * On platforms up to GINGERBREAD_MR1 the observer is notified here, because onCancelled with a
	 * result is not called there.
	 */
	protected final ResultCode handleCancel() {
		Logger.log("JAsyncFileReaderTask","handleBelowGingerbreadCancel - start");
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
            notifyCancelled(ResultCode.KErrCancel);
        }
		Logger.log("JAsyncFileReaderTask","handleBelowGingerbreadCancel - exit");
		return ResultCode.KErrCancel;
	}

	@Override
	protected ResultCode doInBackground(Void... params) {
		return readFile(params);
	}

	@Override
	protected void onCancelled(ResultCode result) {
		notifyCancelled(result);
	}

	@Override
	public void onPostExecute(ResultCode result) {
		deliverResult(result);
	}
}
