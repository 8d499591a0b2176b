package com.lorrorix.lowcode.iutil;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

public interface IProcessConfUtil {

    /** Throws key + "_is_null" for the first key that is missing or blank in the step's config. */
    void checkConf(ProcessContent content, String[] keys) throws BizException;
}
