/*
 * Counts the Mongo documents that match the step's input, as a step registered under
 * "mongoQueryCount", and outputs the number under the default key "count". The query object comes
 * from the DB manager for "mongo", is flagged for a total count, and takes its conditions from the
 * input.
 */
package com.lorrorix.mongo.store;

import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IDBManager;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.mongo.MongoReadUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoQueryCountProcess implements IProcess{
    @Resource
    protected IOutputUtil outputUtil;
    @Resource
    protected IInputUtil inputUtil;
    @Resource
    private IProcessConfUtil processConfUtil;
    @Resource
    private MongoReadUtil mongoReadUtil;
    @Resource
    private IVariableUtil variableUtil;
    @Resource
    private IDBManager dBManager;

    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, new String[]{"table"});
        DBQuery dbQuery = dBManager.getDBQuery(content,"mongo");
        dbQuery.setSelectTotalCount(true);
        Object param = inputUtil.getHandleObject(content);
        Map dataMap ;
        // A Map input is used as the condition map as it stands. Any other value, null included,
        // is wrapped as a single condition whose key is the config's "paramsKey" after variable
        // resolution; for example, input 42 with paramsKey "age" gives {"age": 42}.
        if(param instanceof Map){
            dataMap = (Map)param;

        }
        else{
            dataMap = new HashMap();
            dataMap.put(variableUtil.calVarInConf(content,"paramsKey"),param);
        }
        dbQuery.setConditionMap(dataMap);
        outputUtil.setDefaultReturnKey(content, "count");
        outputUtil.handleAndPutData(content, mongoReadUtil.findCount(dbQuery));
    }

    @Override
    public String getName() {
        return "mongoQueryCount";
    }


}
