/*
 * Inserts one or many documents into a Mongo collection as a step registered under "mongoAdd",
 * choosing the mode from the step's "handleType" setting. The step config supplies the database,
 * through ProcessDefaultUtil, and the collection name. The data comes from the step's
 * "insertParams" input. After a write, the result is put onto the process content under a default
 * return key: the row count for a batch, or the new document's id for a single insert.
 */
package com.lorrorix.mongo.store;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IProcessConfUtil;
import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.lowcode.util.OutputUtil;
import com.lorrorix.lowcode.util.ProcessDefaultUtil;
import com.lorrorix.mongo.MongoWriteUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MongoAddProcess implements IProcess{

    @Resource
    protected IInputUtil inputUtil;
    @Resource
    private IProcessConfUtil processConfUtil;
    @Resource
    private MongoWriteUtil mongoWriteUtil;
    @Resource
    protected OutputUtil outputUtil;
    @Resource
    private IVariableUtil variableUtil;
    @Override
    public void process(ProcessContent content) throws BizException {
        JSONObject conf = content.getStepConf();
        // "table" is the only key named for checkConf here, and the check runs before any input is
        // read or written.
        processConfUtil.checkConf(content, new String[]{"table"});
        insertData(content, conf);
    }

    public void insertData(ProcessContent content, JSONObject conf) throws BizException {
        String db = ProcessDefaultUtil.getMongoDB(conf);
        String table = conf.getString("table");
        String handleType = conf.getString("handleType");
        // Only the exact string "batch" selects list mode; a missing or different handleType falls
        // through to the single-document insert.
        if ("batch".equals(handleType)) {
            if (!conf.containsKey("paramsKey")) {
                throw new BizException(ResultCode.PARAM_IS_ERROR, "paramsKey_is_null");
            }
            Object insertParamsObject = inputUtil.getHandleData(content, "insertParams");
            // A null batch input ends the step with no write and no output rather than with an
            // error.
            if (insertParamsObject != null) {
                List<Map<String, Object>> insertParams = (List) insertParamsObject;
                mongoWriteUtil.insertList(db, table, insertParams);
                outputUtil.setDefaultReturnKey(content, "count");
                // The count reported is the size of the list that was passed in, not a figure
                // returned by the write.
                outputUtil.putData(content, insertParams.size());
            }
        } else {
            Map param = inputUtil.getHandleObject(content, "insertParams");
            // An absent or empty single-document input ends the step silently, so no empty
            // document is inserted and no id is output.
            if (param == null || param.size() == 0) {
                return;
            }
            Object insertId = mongoWriteUtil.insert(db, table, param);
            outputUtil.setDefaultReturnKey(content, "id");
            outputUtil.putData(content, insertId.toString());
        }

    }
    public static <K, V> List<Map<K, V>> castListMap(Object obj, Class<K> keyClass,
                                                     Class<V> valueClass) {
        // Copies every map in the list, casting keys and values to the given types
        List<Map<K, V>> result = new ArrayList<Map<K, V>>();
        if (obj instanceof List<?>) {
            for (Object mapObj : (List<?>) obj) {
                if (mapObj instanceof Map<?, ?>) {
                    Map<K, V> map = new HashMap<K, V>(16);
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) mapObj).entrySet()) {
                        map.put(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue()));
                    }
                    result.add(map);
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public String getName() {
        return "mongoAdd";
    }
}
