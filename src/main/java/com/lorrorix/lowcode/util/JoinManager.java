/*
 * Fills join results into rows that were already read. One reader matching the query's dbType is
 * chosen; then each join spec runs one lookup per non-empty row and stores the found list into
 * that row in place.
 */
package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IDbReadUtil;
import com.lorrorix.lowcode.iutil.IJoinManager;
import com.lorrorix.process.domain.ProcessContent;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class JoinManager implements IJoinManager {

    @Resource
    private List<IDbReadUtil> dbReadUtils;

    /**
     * For each join {"table", "key", "joinKey", "returnKey"}, puts under each row's returnKey the
     * rows of table, in the same database, whose joinKey equals the row's key.
     */
    @Override
    public void join(ProcessContent content, DBQuery dbQuery, JSON data) throws BizException {
        JSONArray joins = dbQuery.getJoin();
        // Nothing to do when the step has no joins or the read found nothing.
        if (joins == null || data == null) {
            return;
        }
        // A single row is wrapped so that one row and many rows share the loop; the rows are the
        // same objects as in data, so the puts below change data itself.
        JSONArray rows = data instanceof JSONArray array ? array : new JSONArray(List.of(data));
        IDbReadUtil dbReadUtil = dbReadUtils.stream()
                .filter(util -> util.getName().equals(dbQuery.getDbType())).findFirst().orElseThrow();
        for (int i = 0; i < joins.size(); i++) {
            JSONObject join = joins.getJSONObject(i);
            for (int j = 0; j < rows.size(); j++) {
                JSONObject row = rows.getJSONObject(j);
                if (row.isEmpty()) {
                    continue;
                }
                JSONObject condition = new JSONObject();
                // With key "name", joinKey "userName" and a row named Bob, the condition is
                // {"userName": "Bob"}.
                condition.put(join.getString("joinKey"), row.get(join.getString("key")));
                DBQuery joinQuery = new DBQuery();
                joinQuery.setDb(dbQuery.getDb());
                joinQuery.setTable(join.getString("table"));
                joinQuery.setConditionMap(condition);
                row.put(join.getString("returnKey"), dbReadUtil.find(joinQuery));
            }
        }
    }
}
