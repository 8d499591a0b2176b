/*
 * Fetches a single Mongo document for a step registered under "mongoQueryOne", then lets the join
 * manager add related data to it before output. The DB manager builds the query for "mongo" from
 * the step. Its "id" condition is renamed to "_id" before the lookup, and queryData does the read
 * and the join.
 */
package com.lorrorix.mongo.store;

import com.alibaba.fastjson.JSON;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IDBManager;
import com.lorrorix.lowcode.iutil.IJoinManager;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.mongo.MongoReadUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoQueryOneProcess implements IProcess{
    @Resource
    protected IOutputUtil outputUtil;
    @Resource
    private IProcessConfUtil processConfUtil;
    @Resource
    private MongoReadUtil mongoReadUtil;
    @Resource
    private IJoinManager joinManager;
    @Resource
    private IDBManager dBManager;
    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, new String[]{"table"});
        DBQuery dbQuery = dBManager.getDBQuery(content,"mongo");
        // Map the "id" condition onto Mongo's "_id" key
        if(dbQuery.getConditionMap()!=null
                &&dbQuery.getConditionMap().containsKey("id")){
            // When both keys are present the existing "_id" wins and "id" is dropped, so
            // {"id":1,"_id":2} becomes {"_id":2}.
            if(!dbQuery.getConditionMap().containsKey("_id")) {
                dbQuery.getConditionMap().put("_id", dbQuery.getConditionMap().get("id"));
            }
            dbQuery.getConditionMap().remove("id");
        }
        JSON data = queryData(content, dbQuery);
        outputUtil.handleAndPutData(content, data);
    }
    public JSON queryData(ProcessContent content,DBQuery dbQuery)
            throws BizException{
        JSON data = mongoReadUtil.findOne(dbQuery);
        // The join runs on the same object that is returned, so the output holds the joined form.
        joinManager.join(content, dbQuery, data);
        return data;
    }

    @Override
    public String getName() {
        return "mongoQueryOne";
    }


}
