/*
 * Checks the keys in the given order and stops at the first blank one, whose message, e.g.
 * "table_is_null", reaches the 400 answer's msg; a blank string counts as missing.
 */
package com.lorrorix.lowcode.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

@Component
public class ProcessConfUtil implements IProcessConfUtil {

    @Override
    public void checkConf(ProcessContent content, String[] keys) throws BizException {
        for (String key : keys) {
            if (StringUtil.isBlank(content.getStepConf().getString(key))) {
                throw new BizException(ResultCode.PARAM_IS_ERROR, key + "_is_null");
            }
        }
    }
}
