/*
 * Every write lands in the flow data under the key that getReturnKey picks. Application clears the
 * default key before each step, so only the running step's setDefaultReturnKey call counts.
 */
package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

@Component
public class OutputUtil implements IOutputUtil {

    @Override
    public void setDefaultReturnKey(ProcessContent content, String key) {
        content.setDefaultReturnKey(key);
    }

    @Override
    public void putData(ProcessContent content, Object value) {
        String returnKey = getReturnKey(content);
        content.getData().put(returnKey == null ? "data" : returnKey, value);
    }

    @Override
    public void handleAndPutData(ProcessContent content, Object value) {
        // A row with no return key is spread into the data, so its "name" sits at the top level;
        // with returnKey "row" it stays whole under "row".
        if (value instanceof JSONObject object && getReturnKey(content) == null) {
            unfoldPutData(content, object);
        } else {
            putData(content, value);
        }
    }

    @Override
    public void unfoldPutData(ProcessContent content, JSONObject value) {
        if (value != null) {
            // Entries with the same names are overwritten.
            content.getData().putAll(value);
        }
    }

    private String getReturnKey(ProcessContent content) {
        String returnKey = content.getStepConf().getString("returnKey");
        return StringUtil.isBlank(returnKey) ? content.getDefaultReturnKey() : returnKey;
    }
}
