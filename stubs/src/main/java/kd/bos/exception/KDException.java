/*
 * 平台替身：平台异常（非受检）。
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode code) {
        super(code == null ? cause.getMessage() : code.getMessage(), cause);
    }
}
