/*
 * 平台替身：业务异常（非受检）。
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? cause.getMessage() : code.getMessage(), cause);
    }
}
