package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONObject;

public class ProcessDefaultUtil {

    /**
     * The Mongo database a step names in its "db"; blank means the default database.
     */
    public static String getMongoDB(JSONObject conf) {
        return conf.getString("db");
    }
}
