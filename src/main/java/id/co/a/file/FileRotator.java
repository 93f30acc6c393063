package id.co.a.file;

import id.co.a.util.ResultCode;

/**
 * The part of rolling file name and deciding which files should we delete are in the {@link FileRotator}
 *
 */

public interface FileRotator {
	/**
	 * Rotate the file whose name is specified by fileName
	 * 
	 * @param fileName the file name
	 * @return file rotation result
	 */
	public ResultCode rotate(String fileName);
}
