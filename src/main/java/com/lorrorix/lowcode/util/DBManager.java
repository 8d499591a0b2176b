/*
 * Turns the running step's config and main input into a DBQuery. Text settings pass through
 * variable resolution, while sort, selectOne and join are read as they stand. Values of "in" keep
 * whatever type a whole-string variable gives, and paging is set only when pageSize is given.
 */
package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.Page;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IDBManager;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class DBManager implements IDBManager {

    @Resource
    private VariableUtil variableUtil;
    @Resource
    private IInputUtil inputUtil;

    @Override
    public DBQuery getDBQuery(ProcessContent content, String dbType) {
        JSONObject conf = content.getStepConf();
        DBQuery dbQuery = new DBQuery();
        dbQuery.setDbType(dbType);
        // calVarInConf returns text, so a number variable becomes its string form.
        dbQuery.setDb(variableUtil.calVarInConf(content, "db"));
        dbQuery.setTable(variableUtil.calVarInConf(content, "table"));
        dbQuery.setCondition(variableUtil.calVarInConf(content, "condition"));
        dbQuery.setColumns(variableUtil.calVarInConf(content, "columns"));
        dbQuery.setSort(conf.getJSONObject("sort"));
        // An absent selectOne reads as false.
        dbQuery.setSelectOne(conf.getBooleanValue("selectOne"));
        dbQuery.setJoin(conf.getJSONArray("join"));

        List<In> inList = new ArrayList<>();
        JSONArray inConf = conf.getJSONArray("in");
        if (inConf != null) {
            for (int i = 0; i < inConf.size(); i++) {
                JSONObject in = inConf.getJSONObject(i);
                // A value of "${statuses}" with statuses ["a", "c"] gives that list itself; the
                // cast expects a list.
                inList.add(new In(in.getString("key"), (List<Object>) variableUtil.calVar(content, in.get("value"))));
            }
        }
        dbQuery.setIn(inList);

        Page page = new Page();
        String pageSize = variableUtil.calVarInConf(content, "pageSize");
        // pageSize "2" with pageNum "${page}" and page 2 gives size 2, page 2; no pageNum gives
        // page 1. Text that is not a whole number makes Integer.valueOf throw
        // NumberFormatException.
        if (StringUtil.isNotBlank(pageSize)) {
            String pageNum = variableUtil.calVarInConf(content, "pageNum");
            page.setPageSize(Integer.valueOf(pageSize));
            page.setPageNum(StringUtil.isBlank(pageNum) ? 1 : Integer.valueOf(pageNum));
        }
        dbQuery.setPage(page);

        Object input = inputUtil.getHandleObject(content);
        // A non-map input, such as a name entry holding "Bob", gives an empty map here.
        dbQuery.setConditionMap(input instanceof Map<?, ?> map ? new HashMap<>((Map<String, Object>) map) : new HashMap<>());
        return dbQuery;
    }
}
