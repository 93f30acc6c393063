package id.co.a.file;

import id.co.a.util.ResultCode;

/**
 * This is the interface that needs to be implemented when content of a file needs to be read,
 * this includes the cases in which multiple files need to be read in order
 * 
 *
 */
public interface ContentCallback {
    /**
     * 
     * @param aContentReader is the {@link FileContentReader} used to read the content
     * @param aError is the {@link ResultCode} of the reading operation.
     * @param aResponse is the content that was read from the files
     */
	public void onComplete( FileContentReader aContentReader, ResultCode aError, byte[] aResponse );
}
