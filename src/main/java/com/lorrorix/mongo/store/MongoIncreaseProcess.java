/*
 * Increments a numeric field on the Mongo documents matched by the step's input map, as a step
 * registered under "mongoIncrease". The step config must name the collection and a "dataHandle"
 * mapping. getIncData picks one field name and amount from that mapping, and incData passes the
 * filter, field and amount to MongoWriteUtil.inc. Nothing is written to the output.
 */
package com.lorrorix.mongo.store;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.util.ProcessDefaultUtil;
import com.lorrorix.mongo.MongoWriteUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javafx.util.Pair;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoIncreaseProcess implements IProcess {
    @Resource
    protected IProcessConfUtil processConfUtil;
    @Resource
    private MongoWriteUtil mongoWriteUtil;
    @Resource
    private IInputUtil inputUtil;
    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        processConfUtil.checkConf(content, new String[]{"table", "dataHandle"});
        incData(content, conf);
    }

    public void incData(ProcessContent content, JSONObject conf) throws BizException {
        String db = ProcessDefaultUtil.getMongoDB(conf);
        String table = conf.getString("table");
        Map<String, Object> input = inputUtil.getHandleObject(content);
        Map<String, Object> output = inputUtil.getHandleObject(content, "dataHandle");
        // A missing or empty mapping stops the step before any field is chosen.
        if (output == null || output.size() == 0) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "mapping_is_null");
        }
        Pair<String, Integer> value = getIncData(output);
        mongoWriteUtil.inc(db, table, input, value);
    }
    /**
     * Scans the mapping and keeps the last entry, in the map's iteration order, whose value is an
     * Integer, or a Long that fits in an int. For example, {"name":"a","score":3} yields ("score",
     * 3). A mapping with no such value raises "score_is_null".
     */
    private Pair<String, Integer> getIncData(Map<String, Object> needKey) throws BizException{
        Pair<String, Integer> value = null;
        for(Map.Entry<String, Object> aMap : needKey.entrySet()){
            Object aValue = aMap.getValue();
            if(!(aValue instanceof Integer || aValue instanceof Long)){
                continue;
            }
            Integer valueInt = null;
            try {
                // Going through the string form lets a Long be narrowed; a Long outside int range
                // makes valueOf throw, and that entry is skipped rather than truncated.
                valueInt = Integer.valueOf(aValue+"");
            } catch (Throwable e) {
                continue;
            }
            value = new Pair<>(aMap.getKey(),valueInt);
        }
        if(value == null){
            throw new BizException(ResultCode.PARAM_IS_ERROR, "score_is_null");
        }
        return value;
    }
    @Override
    public String getName() {
        return "mongoIncrease";
    }
}
