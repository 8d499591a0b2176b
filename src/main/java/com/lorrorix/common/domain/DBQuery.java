/*
 * Plain holder for one read: DBManager fills it from a step's config and input, and the database
 * readers and JoinManager read it. JoinManager also builds smaller queries for join lookups, with
 * only db, table and conditionMap set.
 */
package com.lorrorix.common.domain;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A query built from a step's config: where to read, which rows, which columns, in what order and
 * which page.
 */
public class DBQuery implements Serializable {

    /** The type of database the query is for, e.g. "mongo"; joins read through the same type. */
    private String dbType;
    /**
     * Database name as resolved from the step's "db"; JoinManager copies it unchanged into each
     * join query.
     */
    private String db;
    private String table;
    private String columns;
    /**
     * Condition text such as "age >= 35" or "name like '%e%'", with its ${name} variables already
     * resolved.
     */
    private String condition;
    /**
     * Field-to-value map from the step's main input; DBManager stores a copy, so putConditionMap
     * leaves the flow's data entry as it was.
     */
    private Map<String, Object> conditionMap;
    /**
     * Empty, not null, when DBManager builds the query from a config without "in".
     */
    private List<In> in;
    /**
     * Never null from DBManager; both of its fields stay null when the step gives no pageSize.
     */
    private Page page;
    /**
     * Field to direction, e.g. {"age": "asc"}.
     */
    private Map<String, Object> sort;
    private JSONArray join;
    private boolean selectOne;
    private boolean selectTotalCount;

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Map<String, Object> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<String, Object> conditionMap) {
        this.conditionMap = conditionMap;
    }

    /**
     * Needs conditionMap set first; on a null map this throws NullPointerException.
     */
    public void putConditionMap(String key, Object value) {
        conditionMap.put(key, value);
    }

    public List<In> getIn() {
        return in;
    }

    public void setIn(List<In> in) {
        this.in = in;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Map<String, Object> getSort() {
        return sort;
    }

    public void setSort(Map<String, Object> sort) {
        this.sort = sort;
    }

    public JSONArray getJoin() {
        return join;
    }

    public void setJoin(JSONArray join) {
        this.join = join;
    }

    public boolean getSelectOne() {
        return selectOne;
    }

    public void setSelectOne(boolean selectOne) {
        this.selectOne = selectOne;
    }

    public void setSelectTotalCount(boolean selectTotalCount) {
        this.selectTotalCount = selectTotalCount;
    }
}
