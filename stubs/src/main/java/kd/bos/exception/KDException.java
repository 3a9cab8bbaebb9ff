/*
 * 平台替身：平台异常（非受检）。
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode code) {
        super(code.getMessage(), cause);
    }
}
