package com.lorrorix.lowcode.iutil;

import com.alibaba.fastjson.JSON;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

public interface IJoinManager {

    /** Adds to each row of data the rows of the query's join tables that match it. */
    void join(ProcessContent content, DBQuery dbQuery, JSON data) throws BizException;
}
