package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;

/**
 * What a flow's steps share: the config of the step that runs, and the flow's data (the request's
 * data plus what earlier steps put there).
 */
public class ProcessContent {

    private JSONObject stepConf;
    private JSONObject data;
    /** The key a step's result goes under when its config names no returnKey. */
    private String defaultReturnKey;

    public JSONObject getStepConf() {
        return stepConf;
    }

    public void setStepConf(JSONObject stepConf) {
        this.stepConf = stepConf;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getDefaultReturnKey() {
        return defaultReturnKey;
    }

    public void setDefaultReturnKey(String defaultReturnKey) {
        this.defaultReturnKey = defaultReturnKey;
    }
}
