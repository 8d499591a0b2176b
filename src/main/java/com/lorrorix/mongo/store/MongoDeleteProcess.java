/*
 * Deletes the documents of a Mongo collection that match the step's input map, as a step
 * registered under "mongoDelete". The database and collection come from the step config and the
 * filter comes from inputUtil. The number of deleted documents is handed to the output util under
 * the default key "count".
 */
package com.lorrorix.mongo.store;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.util.ProcessDefaultUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.mongo.MongoWriteUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoDeleteProcess implements IProcess {
    @Resource
    private IInputUtil inputUtil;
    @Resource
    protected IOutputUtil outputUtil;
    @Resource
    private MongoWriteUtil mongoWriteUtil;
    @Resource
    private IProcessConfUtil processConfUtil;
    @Resource
    private VariableUtil variableUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        processConfUtil.checkConf(content, new String[]{"table"});
        deleteData(content, conf);
    }

    public void deleteData(ProcessContent content, JSONObject conf) throws BizException {
        String db = ProcessDefaultUtil.getMongoDB(conf);
        String table = conf.getString("table");
        Map<String, Object> queryParam = inputUtil.getHandleObject(content);
        // A null or empty filter is refused with an error instead of being passed on, so the
        // delete call is never made without conditions.
        if (queryParam != null && queryParam.size() != 0) {
            long deletedCount = mongoWriteUtil.delete(db, table, queryParam);
            outputUtil.setDefaultReturnKey(content, "count");
            // The count goes through handleAndPutData, so it passes through the output util's
            // handling before it is stored.
            outputUtil.handleAndPutData(content, deletedCount);

        } else {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "input_db_query_is_null");
        }
    }

    @Override
    public String getName() {
        return "mongoDelete";
    }
}
