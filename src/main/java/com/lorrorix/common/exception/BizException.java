package com.lorrorix.common.exception;

import com.lorrorix.common.domain.ResultCode;

/**
 * A mistake in a flow's config or data; the flow answers it with its code and message.
 */
public class BizException extends Exception {

    private final ResultCode resultCode;

    public BizException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
