/*
 * Error constants with non-positive numeric codes and readable text. getCode exposes the number,
 * and toString maps it to a message by switching on the numeric code. Any code not listed in the
 * switch gives "Unknown Error".
 */
package id.co.quavinia.util;

public enum ErrorCode {

    // region Members
	EErrNone(0),
	EErrOutOfMemory(-1),
	EErrIncorrectType(-2),
	EErrNotFound(-3),
	EErrBadResponse(-9),
	EErrIllegalStructure(-10),
	EErrAccessDenied(-11),
	EErrGeneral(-13)
    ;

	private final int code;
	// endregion

	// region Constructors
	ErrorCode(final int code) {
		this.code = code;
	}
	// endregion

	// region Getters and Setters
	public int getCode() {
		return code;
	}
	// endregion

	// region Public Methods
	public String toString() {
		String result;

		// For example, EErrGeneral holds -13 and prints "General Error", while EErrNone holds 0
		// and prints "Success".
		switch(code) {
			case 0: {
				result = "Success";
				break;
			}
			case -1: {
				result = "Out of Memory";
				break;
			}
			case -2: {
				result = "Incorrect Type";
				break;
			}
			case -3: {
				result = "Not Found";
				break;
			}
			case -4: {
				result = "I/O Error";
				break;
			}
			case -5: {
				result = "Not Supported";
				break;
			}
			case -6: {
				result = "Already Exists";
				break;
			}
			case -7: {
				result = "Cannot connect";
				break;
			}
			case -8: {
				result = "Unable to stream";
				break;
			}
			case -9: {
				result = "Bad response";
				break;
			}
			case -10: {
				result = "Illegal structure";
				break;
			}
			case -11: {
				result = "Access denied";
				break;
			}
			case -12: {
				result = "Session expired";
				break;
			}
			case -13: {
				result = "General Error";
				break;
			}
			case -14: {
				result = "Error in server side";
				break;
			}
			default: {
				result = "Unknown Error";
				break;
			}
		}

		return result;
	}
	// endregion
}
