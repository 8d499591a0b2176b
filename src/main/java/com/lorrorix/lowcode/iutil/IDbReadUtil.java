package com.lorrorix.lowcode.iutil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

/**
 * Reads of one type of database, named by getName().
 */
public interface IDbReadUtil {

    Integer findCount(DBQuery dbQuery) throws BizException;

    JSONObject findOne(DBQuery dbQuery) throws BizException;

    /** The rows, or the first row (null when none) when the query selects one. */
    JSON find(DBQuery dbQuery) throws BizException;

    /** The total count and page count of a list query, null when the step does not ask for them. */
    JSONObject queryTotalCount(ProcessContent content, DBQuery dbQuery) throws BizException;

    Long findCount(String dataBase, String table, Map<String, Object> condition);

    String getName();
}
