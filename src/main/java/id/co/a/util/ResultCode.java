/*
 * Status codes shared by the utilities and the HTTP slots. Each constant carries a fixed int, read
 * through getValue or the identical getCode; getName gives the constant's name.
 */
package id.co.a.util;

/**
 * Result of an operation: KErrNone (0) on success, a negative code otherwise.
 */
public enum ResultCode {
    KErrNone(0),
    KErrNotFound(-1),
    KErrGeneral(-2),
    KErrCancel(-3),
    KErrNoMemory(-4),
    KErrNotSupported(-5),
    KErrArgument(-6),
    KErrBadHandle(-8),
    KErrServerTerminated(-15),
    KErrNotReady(-18),
    KErrCorrupt(-20),
    KErrBadName(-28),
    KErrCouldNotConnect(-34),
    KErrBadDescriptor(-38),
    KErrCommsBreak(-48),
    KErrHostUnreach(-191),
    KSqlErrNoMem(-314);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    public String getName() {
        return name();
    }
}
