/*
 * Serves as the "mongo" reader of IDbReadUtil on top of MongoReadBase. findOne and find first
 * check that a table is named, then build the query through the base class helpers, and find reads
 * the whole collection when no condition map is given. queryTotalCount is switched on by the step
 * configuration's selectTotalCount flag and reports a total count and, when a page size is set, a
 * page count. The map-based findCount counts on the server with the condition map as the filter,
 * without parsing or ObjectId conversion.
 */
package com.lorrorix.mongo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.DateUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IDbReadUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.ProcessContent;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MongoReadUtil extends MongoReadBase implements IDbReadUtil {

    /**
     * Injected separately because the base class field of the same type is private.
     */
    @Resource
    private MongoClientInit mongoClientInit;

    @Resource
    private VariableUtil variableUtil;

    @Override
    public Integer findCount(DBQuery dbQuery) throws BizException {
        // Uses the base class count, which applies In lists and the condition string and counts
        // across all pages.
        return findTotalCountWithDB(dbQuery);
    }

    @Override
    public JSONObject findOne(DBQuery dbQuery) throws BizException {
        if(StringUtil.isBlank(dbQuery.getTable())){
            throw new BizException(ResultCode.PARAM_IS_ERROR,"table_is_null");
        }
        // With no condition map an empty one is supplied, so the query matches any document and
        // the first one found is returned.
        if (dbQuery.getConditionMap() == null) {
            dbQuery.setConditionMap(new HashMap<>());
        }
        //配置解析
        initGreater(dbQuery);
        JSONObject re=new JSONObject();
        Map<String, Object> conditionMap = dbQuery.getConditionMap();
        Document document = new Document();
        for (Map.Entry<String, Object> map : conditionMap.entrySet()) {
            if (map.getKey() != null) {
                if(map.getValue() == null){
                    document.put(map.getKey(), null);
                }else{
                    if(ObjectId.isValid(map.getValue().toString())){
                        document.put(map.getKey(), new ObjectId(map.getValue().toString()));
                    }else{
                        document.put(map.getKey(),map.getValue());
                    }
                }
            }
        }
        BasicDBObject fieldFilter = new BasicDBObject();

        if(StringUtil.isNotBlank(dbQuery.getColumns())) {
            String columns = dbQuery.getColumns().replaceAll(" ", "");
            List<String> fields = Arrays.asList(columns.split(","));//查询的字段，未列出_id时不返回_id
            if (!fields.contains("_id")) {
                fieldFilter.append("_id", 0);
            }
            for (int i = 0; i < fields.size(); i++) {
                fieldFilter.append(fields.get(i), 1);
            }
        }
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(dbQuery.getDb(), dbQuery.getTable());
        // first() reads at most one document; when nothing matches, the returned object is empty.
        Document resultData=mongoCollection.find(document).projection(fieldFilter).first();
        if(resultData!=null){
            for(Map.Entry<String,Object> stringObjectEntry:resultData.entrySet()){
                if(stringObjectEntry.getValue()!=null){
                    // Same conversion as in findListWithDB: ObjectId-shaped values become their
                    // text and Dates become "yyyy-MM-dd HH:mm:ss" strings.
                    if(ObjectId.isValid(stringObjectEntry.getValue().toString())){
                        stringObjectEntry.setValue(""+stringObjectEntry.getValue());
                    }else{
                        if(stringObjectEntry.getValue() instanceof Date){
                            stringObjectEntry.setValue(DateUtils.DateToStr((Date)(stringObjectEntry.getValue()),"yyyy-MM-dd HH:mm:ss"));
                        }
                    }
                }
                re.put(stringObjectEntry.getKey(),stringObjectEntry.getValue());
            }
            re.putAll(resultData);
        }
        return re;
    }

    @Override
    public JSON find(DBQuery dbQuery) throws BizException {
        if(StringUtil.isBlank(dbQuery.getTable())){
            throw new BizException(ResultCode.PARAM_IS_ERROR,"table_is_null");
        }
        Map<String, Object> conditionMap = dbQuery.getConditionMap();
        // A null condition map ignores columns, sort and page and returns every document in the
        // collection.
        if(conditionMap == null){
            return findAll(dbQuery.getDb(),dbQuery.getTable());
        }
        JSONArray list =findListWithDB(dbQuery);
        // With selectOne set, only the first document of the page that was read is returned, or
        // null when there is none.
        if(dbQuery.getSelectOne()){
            JSONObject jsonObject = null;
            if(list.size() > 0){
                jsonObject = (JSONObject) list.get(0);
            }
            return jsonObject;
        }
        return list;
    }

    public JSONArray findAll(String database,String table) {
        JSONArray array = new JSONArray();
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(database,table);
        FindIterable<Document> findIterable = mongoCollection.find();
        // try-with-resources closes the cursor even if parsing throws.
        try (MongoCursor<Document> mongoCursor = findIterable.iterator()) {
            while(mongoCursor.hasNext()){
                String json = mongoCursor.next().toJson();
                // toJson writes MongoDB extended JSON, so an empty document shows as "{}" and is
                // skipped.
                if(StringUtil.isNotBlank(json) && !"{}".equals(json)){
                    JSONObject one = JSONObject.parseObject(json);
                    // An ObjectId _id is read from its $oid object; a string or number _id stays.
                    Object _id = one.get("_id") instanceof JSONObject ? one.getJSONObject("_id").getString("$oid") : one.get("_id");
                    //_id由对象转换为字符串
                    one.put("_id",_id);
                    array.add(one);
                }
            }
        }
        return array;
    }

    /**计算列表总数
     * @param content
     * @param dbQuery
     * @return
     */
    @Override
    public JSONObject queryTotalCount(ProcessContent content, DBQuery dbQuery) throws BizException {
        JSONObject conf = content.getStepConf();
        // A missing flag or the exact text "false" turns counting off and returns null; any other
        // text turns it on.
        if(conf.getString("selectTotalCount")==null||conf.getString("selectTotalCount").equals("false")){
            return null;
        }
        JSONObject totalCountJson = new JSONObject();
        // Return key names come from the step configuration and default to "totalCount" and
        // "totalPage" when blank.
        String totalCountReturnKey = variableUtil.calVarInConf(content, "totalCountReturnKey");
        totalCountReturnKey = StringUtil.isBlank(totalCountReturnKey)?"totalCount":totalCountReturnKey;
        String totalPageReturnKey = variableUtil.calVarInConf(content, "totalPageReturnKey");
        totalPageReturnKey = StringUtil.isBlank(totalPageReturnKey)?"totalPage":totalPageReturnKey;

        Integer totalCount = findCount(dbQuery);
        if (totalCount != null) {
            totalCountJson.put(totalCountReturnKey, totalCount);
            //存在条数
            Integer pageSize = dbQuery.getPage() == null ? null : dbQuery.getPage().getPageSize();
            if(pageSize != null && pageSize >0){
                //存在页大小 则计算总页数
                Integer totalPage = totalCount/pageSize ;
                if( totalPage * pageSize < totalCount){//存在小数
                    totalPage++;
                }
                totalCountJson.put(totalPageReturnKey, totalPage);
            }
        }
        return totalCountJson;
    }

    /**查询总数
     * @param dataBase
     * @param table
     * @param condition
     * @return
     */
    @Override
    public Long findCount(String dataBase,String table, Map<String, Object> condition) {
        // The map is used as the filter as given, so id strings are not converted to ObjectId and
        // operators must already be in MongoDB form.
        Bson conditionDoc = new Document(condition);
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(dataBase,table);
        return mongoCollection.countDocuments(conditionDoc);
    }

    @Override
    public String getName() {
        return "mongo";
    }
}
