/*
 * Runs a list query against Mongo for a step registered under "mongoQuery", with an optional total
 * count and page count. The DB manager builds the query for "mongo", and "id" is rewritten to
 * "_id" both in the condition map and in the In conditions. The count and the list then run on
 * separate copies of the query. The list, after joins, goes through the output util's handling,
 * and the count object is unfolded into the output next to it.
 */
package com.lorrorix.mongo.store;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IDBManager;
import com.lorrorix.lowcode.iutil.IJoinManager;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.mongo.MongoReadUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoQueryProcess implements IProcess {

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
    @Resource
    private VariableUtil variableUtil;

    @Override
    public void process(ProcessContent content) throws BizException {

        processConfUtil.checkConf(content, new String[]{"table"});
        DBQuery dbQuery = dBManager.getDBQuery(content,"mongo");
        // Map the "id" condition onto Mongo's "_id" key
        if(dbQuery.getConditionMap()!=null
                &&dbQuery.getConditionMap().containsKey("id")){
            // As in the single-document step, an existing "_id" condition is kept and the "id"
            // value is discarded.
            if(!dbQuery.getConditionMap().containsKey("_id")) {
                dbQuery.getConditionMap().put("_id", dbQuery.getConditionMap().get("id"));
            }
            dbQuery.getConditionMap().remove("id");
        }
        List<In> inList = dbQuery.getIn();
        // In conditions carry their own keys outside the condition map, so they need a separate
        // rename to match on "_id".
        if (ArrayUtil.isNotEmpty(inList)) {
            for(In in: inList) {
                if(in!=null && in.getKey().equals("id")) {
                    in.setKey("_id");
                }
            }
        }
        // The count runs on a deep copy taken after the id to _id rewrites above, so it filters
        // on the same conditions as the list, and the list query's own changes do not reach it.
        DBQuery dbQueryForCount = ObjectUtil.cloneByStream(dbQuery);
        JSONObject totalCountJson = queryTotalCount(content, dbQueryForCount);
        JSON data = queryData(content, dbQuery);

        outputUtil.handleAndPutData(content, data);
        outputUtil.unfoldPutData(content, totalCountJson);

    }

    public JSON queryData(ProcessContent content,DBQuery dbQuery) throws BizException{
        JSON data = mongoReadUtil.find(dbQuery);
        joinManager.join(content, dbQuery, data);
        return data;
    }
    public JSONObject queryTotalCount(ProcessContent content,DBQuery dbQuery)
            throws BizException {
        JSONObject conf = content.getStepConf();
        // Counting is opt-in: an absent setting or the exact string "false" returns null and skips
        // the count query, and any other value turns counting on.
        if(conf.getString("selectTotalCount") == null
                || conf.getString("selectTotalCount").equals("false")){
            return null;
        }
        JSONObject totalCountJson = new JSONObject();
        String totalCountReturnKey = variableUtil.calVarInConf(content, "totalCountReturnKey");
        // Blank or missing return-key settings fall back to "totalCount" and "totalPage".
        totalCountReturnKey = StringUtil.isBlank(totalCountReturnKey) ? "totalCount" : totalCountReturnKey;
        String totalPageReturnKey = variableUtil.calVarInConf(content, "totalPageReturnKey");
        totalPageReturnKey = StringUtil.isBlank(totalPageReturnKey) ? "totalPage" : totalPageReturnKey;
        Integer totalCount = mongoReadUtil.findCount(dbQuery);
        // A null count leaves the returned object empty rather than null.
        if(totalCount != null) {
            totalCountJson.put(totalCountReturnKey, totalCount);
            Integer pageSize = dbQuery.getPage().getPageSize();
            // No page count is added when the page size is missing or not positive, which also
            // keeps the division below from dividing by zero.
            if(pageSize != null && pageSize.intValue() > 0){
                // Integer division rounds down, so a remainder adds one page: 23 rows at 10 per
                // page gives 2, and since 2*10 = 20 < 23 it becomes 3.
                Integer totalPage = totalCount / pageSize;
                if(totalPage * pageSize < totalCount){
                    totalPage = totalPage + 1;
                }
                totalCountJson.put(totalPageReturnKey, totalPage);
            }
        }
        return totalCountJson;
    }


    @Override
    public String getName() {
        return "mongoQuery";
    }

}
