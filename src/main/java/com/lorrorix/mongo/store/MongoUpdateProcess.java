/*
 * Runs a workflow step that updates MongoDB documents matching the step's queryParams with its
 * updateParams, or inserts one merged document when nothing matches and upsert is "yes". The step
 * checks its configuration, sets the output key, then calls updateData, whose Long result is
 * stored as the step output.
 */
package com.lorrorix.mongo.store;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.mongo.MongoReadUtil;
import com.lorrorix.mongo.MongoWriteUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoUpdateProcess implements IProcess {

    @Resource
    private IInputUtil inputUtil;
    @Resource
    private MongoWriteUtil mongoWriteUtil;
    @Resource
    private MongoReadUtil mongoReadUtil;
    @Resource
    private IProcessConfUtil processConfUtil;
    @Resource
    private VariableUtil variableUtil;
    @Resource
    protected IOutputUtil outputUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        // The step configuration must carry a table entry before any database work starts.
        processConfUtil.checkConf(content, new String[]{"table"});
        // The output key is set before putData so the count returned by updateData is stored under
        // count.
        outputUtil.setDefaultReturnKey(content, "count");
        outputUtil.putData(content,updateData(content, conf));
    }

    /**
     * Returns the number of documents written: 1 for an upsert insert, otherwise the count
     * reported by mongoWriteUtil.update.
     */
    public Long updateData(ProcessContent content, JSONObject conf) throws BizException {
        // The database name is resolved through variable substitution, while the table name is
        // read from the configuration as written.
        String db = variableUtil.calVarInConf(content, "db");
        String table = conf.getString("table");
        Map<String, Object> queryParam = inputUtil.getHandleObject(content, "queryParams");
        // Empty or missing conditions are rejected, so an update can never run against every
        // document.
        if (queryParam == null || queryParam.size() == 0) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "input_db_query_is_null");
        }
        Map<String, Object> outputParam = inputUtil.getHandleObject(content, "updateParams");
        if (outputParam == null || outputParam.size() == 0) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "update_data_is_null");
        }

        DBQuery dbQuery = new DBQuery();
        dbQuery.setDb(db);
        dbQuery.setTable(table);
        dbQuery.setConditionMap(queryParam);
        // The find result serves only as an existence check before choosing between insert and
        // update.
        Object haveValue = mongoReadUtil.find(dbQuery);

        // 未查到数据且设置了upsert时，插入查询条件与更新内容合并后的数据
        if (isNull(haveValue) && "yes".equals(conf.getString("upsert"))) {
            // Update values overwrite query values with the same key, so query {status:"a"} with
            // update {status:"b"} inserts {status:"b"}.
            queryParam.putAll(outputParam);
            mongoWriteUtil.insert(db, table, queryParam);
            return 1L;
        }
        return mongoWriteUtil.update(db, table, queryParam, outputParam);
    }

    /**
     * A null result, or an empty Map, JSONArray or JSONObject, counts as no match; any other value
     * counts as found.
     */
    private static boolean isNull(Object haveValue) {
        if (haveValue == null) {
            return true;
        } else if (haveValue instanceof Map map && map.size() == 0) {
            return true;
        } else if (haveValue instanceof JSONArray array && array.size() == 0) {
            return true;
        } else if (haveValue instanceof JSONObject object && object.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "mongoUpdate";
    }

    public static void main(String[] args) {

    }

}
