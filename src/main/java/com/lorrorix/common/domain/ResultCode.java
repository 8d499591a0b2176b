package com.lorrorix.common.domain;

/**
 * Kinds of error a flow answers with.
 */
public enum ResultCode {
    PARAM_IS_ERROR
}
