package com.lorrorix.lowcode.iutil;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.process.domain.ProcessContent;

/**
 * Puts a step's result into the flow's data, under the step's returnKey, else the default return
 * key, else "data".
 */
public interface IOutputUtil {

    void setDefaultReturnKey(ProcessContent content, String key);

    void putData(ProcessContent content, Object value);

    /** As putData, but a JSONObject with no return key is unfolded into the data. */
    void handleAndPutData(ProcessContent content, Object value);

    /** Puts each field of the object into the data; null puts nothing. */
    void unfoldPutData(ProcessContent content, JSONObject value);
}
