/*
 * Reads MongoDB collections for a DBQuery, turning its condition map, In lists, condition string,
 * column list, sort map and page into a filter, projection, sort, skip and limit. initIn and
 * initGreater write their parsed clauses into the query's condition map, so they must run before
 * that map is copied into a filter Document. getGreaterBO parses one "key operator value"
 * expression, and initLogic and the map-level initGreater place the results under $and, $or or the
 * key itself. Documents that are read come back as JSON objects, with ObjectId-shaped values and
 * Dates turned into strings.
 */
package com.lorrorix.mongo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.Page;
import com.lorrorix.common.util.DateUtils;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.mongo.domain.GreaterBO;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoReadBase {

    /**
     * Supplies the collection for each database and table; it is private, so subclasses need their
     * own reference.
     */
    @Resource
    private MongoClientInit mongoClientInit;

    /**
     * Counts by walking every matching document through the cursor rather than asking the server,
     * and ignores the page, so the number covers all pages; each non-null document adds one empty
     * JSON object and the array size is returned.
     */
    protected Integer findTotalCountWithDB(DBQuery dbQuery ) {
        JSONArray array = new JSONArray();
        // The map is read before initIn and initGreater add to it, so their clauses reach the
        // filter only if getConditionMap returns the same map each time.
        Map<String, Object> conditionMap = dbQuery.getConditionMap();
        initIn(dbQuery);
        initGreater(dbQuery);

        Document document = new Document();
        for (Map.Entry<String, Object> map : conditionMap.entrySet()) {
            if (map.getKey() != null) {
                if(map.getValue() == null){
                    document.put(map.getKey(), null);
                }else{
                    // Any value whose text is a valid ObjectId, such as a 24-hex-digit id string,
                    // is matched as an ObjectId; operator objects such as the $in built by initIn
                    // fail this test and are put unchanged.
                    if(ObjectId.isValid(map.getValue().toString())){
                        document.put(map.getKey(), new ObjectId(map.getValue().toString()));
                    }else{
                        document.put(map.getKey(),map.getValue());
                    }
                }
            }
        }
        Bson conditionDoc = new Document(document);
        BasicDBObject fieldFilter = new BasicDBObject();
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(dbQuery.getDb(), dbQuery.getTable());
        FindIterable<Document> findIterable = mongoCollection.find(conditionDoc).projection(fieldFilter);//过滤显示列
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        while (mongoCursor.hasNext()) {
            Document doc = mongoCursor.next();
            if (doc != null) {
                JSONObject one = new JSONObject();
                array.add(one);
            }
        }
        return array.size();
    }

    protected JSONArray findListWithDB(DBQuery dbQuery ) {
        JSONArray array = new JSONArray();
        Map<String, Object> conditionMap = dbQuery.getConditionMap();
        Bson sortBson = getSort(dbQuery);
        initIn(dbQuery);
        initGreater(dbQuery);
        Integer pageNum = null;
        Integer limit = null;
        Integer skip = null;
        Page page = dbQuery.getPage();
        if (page != null) {
            pageNum = page.getPageNum();
            limit = page.getPageSize();
        }
        if (page != null && limit != null) {
            // Page 3 of size 10 gives skip (3 - 1) * 10 = 20 and limit 10; with no page, all
            // matching documents are read.
            skip = (pageNum - 1) * limit;
        }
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
        Bson conditionDoc = new Document(document);
        BasicDBObject fieldFilter = new BasicDBObject();
        // Example: columns "name, age" loses its spaces and gives the projection {_id: 0, name: 1,
        // age: 1}, while "_id, name" gives {_id: 1, name: 1}.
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
        FindIterable<Document> findIterable = mongoCollection.find(conditionDoc).projection(fieldFilter);//过滤显示列
        if (sortBson != null) {
            findIterable.sort(sortBson);
        }
        if (skip != null) {
            findIterable.skip(skip);
        }
        if (limit != null) {
            findIterable.limit(limit);
        }
        MongoCursor<Document> mongoCursor = findIterable.iterator();
        while (mongoCursor.hasNext()) {
            Document doc = mongoCursor.next();
            if (doc != null) {
                JSONObject one = new JSONObject();
                for(Map.Entry<String,Object> stringObjectEntry:doc.entrySet()){
                    if(stringObjectEntry.getValue()!=null){
                        // Values whose text is a valid ObjectId become that text, and Dates become
                        // "yyyy-MM-dd HH:mm:ss" strings; other values, including nested documents,
                        // go in as read.
                        if(ObjectId.isValid(stringObjectEntry.getValue().toString())){
                            stringObjectEntry.setValue(""+stringObjectEntry.getValue());
                        }else{
                            if(stringObjectEntry.getValue() instanceof Date){
                                stringObjectEntry.setValue(DateUtils.DateToStr((Date)(stringObjectEntry.getValue()),"yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                    }
                    one.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                }
                array.add(one);
            }
        }
        return array;
    }

    /**init in 条件
     * @param dbQuery
     */
    protected void initIn(DBQuery dbQuery){
        // Each entry becomes {key: {$in: [...]}} under the trimmed key, replacing any earlier
        // value for that key, with values whose text is a valid ObjectId converted first. A null
        // entry or a blank key ends the method and skips the entries after it, while earlier
        // entries stay in place.
        List<In> inList = dbQuery.getIn();
        if(inList == null || inList.size() == 0){
            return;
        }else{
            for(In in : inList){
                if(in == null){
                    return;
                }
                //获取in的字段名称
                String inKey = in.getKey();
                if(StringUtil.isBlank(inKey)){
                    return;
                }
                List<Object> value = new ArrayList<>();
                for(int i=0;i<in.getValue().size();i++) {
                    if (ObjectId.isValid(in.getValue().get(i).toString())) {
                        value.add(new ObjectId(in.getValue().get(i).toString()));
                    } else {
                        value.add(in.getValue().get(i));
                    }
                }
                BasicDBList basicValues = new BasicDBList();
                basicValues.addAll(value);
                BasicDBObject list = new BasicDBObject("$in",basicValues);
                dbQuery.putConditionMap(inKey.trim(),list);
            }
        }
    }


    /**init join条件
     * @param dbQuery
     */
    protected void initJoin(DBQuery dbQuery){
        JSONArray joinArray= dbQuery.getJoin();
        if(joinArray == null||joinArray.size()== 0){
            return ;
        }
    }

    /**
     * init 特殊条件
     * @param dbQuery
     */
    protected void initGreater(DBQuery dbQuery ){
        // Without a condition string nothing is added. Both logic passes run before the
        // single-expression pass, because that pass is skipped once $and or $or is present.
        String conditionStr = dbQuery.getCondition();
        if(conditionStr != null){
            Map condition = dbQuery.getConditionMap();
            initLogic(condition, conditionStr, "and");
            initLogic(condition, conditionStr, "or");
            initGreater(condition, conditionStr);
        }
    }

    /**
     * 逻辑符号处理
     * @param condition
     * @param expStr
     */
    private void initLogic(Map<String, Object> condition, String expStr, String symbol) {
        // The symbol is padded with spaces so words containing "and" or "or", such as "order", do
        // not split it, and the match is case-sensitive, so "AND" does not join. Example: "a = 1
        // and b > 2" gives $and: [{a: "1"}, {b: {$gt: 2.0}}]. Parts that getGreaterBO cannot parse
        // are left out of the list.
        String symbolStr = " " + symbol + " ";
        if (expStr.indexOf(symbolStr) != -1) {
            List<DBObject> values = new ArrayList<>();
            String[] exps = expStr.trim().split(symbolStr);
            for (int i = 0; i < exps.length; i++) {
                String exp = exps[i];
                GreaterBO greaterBO = getGreaterBO(exp);
                if (greaterBO != null) {
                    if ("=".equals(greaterBO.getSymbol())) {
                        values.add(new BasicDBObject(greaterBO.getKey(), greaterBO.getValue()));
                    } else {
                        values.add(new BasicDBObject(greaterBO.getKey(), new BasicDBObject(greaterBO.getSymbol(), greaterBO.getValue())));
                    }
                }
            }
            condition.put("$" + symbol, values);
        }
    }

    /**
     * 添加大于 小于 等于 类似 符号 暂不支持括号
     * @param condition
     * @param expStr
     */
    private void initGreater(Map<String, Object> condition, String expStr) {
        // Example: "status != 'closed'" puts status: {$ne: "closed"}, while "status = 'open'" puts
        // status: "open" directly, because equality needs no operator.
        if (condition.get("$and") == null && condition.get("$or") == null) {
            GreaterBO greaterBO = getGreaterBO(expStr);
            if(greaterBO == null){
                return;
            }
            if ("=".equals(greaterBO.getSymbol())) {
                condition.put(greaterBO.getKey(), greaterBO.getValue());
                return;
            }
            DBObject dbObject = new BasicDBObject(greaterBO.getSymbol(), greaterBO.getValue());
            condition.put(greaterBO.getKey(), dbObject);
        }
    }

    /**
     * 获取List<ObjectId>
     * @param value
     * @return
     */
    private List<ObjectId> getObjectIdList(List<String> value){
        // Each string must be a valid ObjectId hex string, or the ObjectId constructor throws
        // IllegalArgumentException.
        List<ObjectId> objectIds = new ArrayList<>();
        for(String str:value){
            ObjectId id = new ObjectId(str);
            objectIds.add(id);
        }
        return objectIds;
    }

    /**
     * 获取greaterBO
     * @param exp
     * @return
     */
    private GreaterBO getGreaterBO(String exp) {
        // Two-character operators are tested before > and <, and != before =, so ">=" is not read
        // as ">" and "!=" is not read as "=". "like" is tested last, so a like expression
        // containing "=" or ">" is read as that operator instead. Values stay strings, except an
        // unquoted number in a range comparison, so "age > 5" gives {"age": {"$gt": 5.0}}.
        GreaterBO greaterBO = new GreaterBO();
        String symbol = null;
        if (exp.indexOf(">=") != -1) {
            symbol = ">=";
            greaterBO.setSymbol("$gte");
        } else if (exp.indexOf("<=") != -1) {
            symbol = "<=";
            greaterBO.setSymbol("$lte");
        } else if (exp.indexOf(">") != -1) {
            symbol = ">";
            greaterBO.setSymbol("$gt");
        } else if (exp.indexOf("<") != -1) {
            symbol = "<";
            greaterBO.setSymbol("$lt");
        } else if (exp.indexOf("!=") != -1) {
            symbol = "!=";
            greaterBO.setSymbol("$ne");
        } else if (exp.indexOf("=") != -1) {
            symbol = "=";
            //等于时不添加 $ 运算符
            greaterBO.setSymbol("=");
        } else if(exp.indexOf("like") != -1){
            //将like转换为mongo模糊搜索
            symbol = "like";
            greaterBO.setSymbol("$regex");
        }else{
            return null;
        }
        // split reads the operator as a regular expression, which for these operators matches
        // itself literally. If the value repeats the operator there are more than two parts and
        // only the first two are used. Example: "age >= 18" gives key "age" and value text " 18".
        String[] exps = exp.split(symbol);
        greaterBO.setKey(exps[0].trim());
        // With nothing after the operator, as in "name =", the result has a key and an operator
        // but no value set.
        if (exps.length == 1) {
            return greaterBO;
        }
        // The unquoted word null becomes a null value, so "deleted_at = null" matches documents
        // where that field is null or missing.
        if("null".equals(exps[1].trim())){
            exps[1] = null;
        }else {
            //刨除两端的'' %%等特殊标识
            if (exps[1].trim().startsWith("'") && exps[1].trim().endsWith("'")) {
                exps[1] = exps[1].trim().substring(1, exps[1].trim().length() - 1);
            } else if (greaterBO.getSymbol().matches("\\$[gl]te?") && exps[1].trim().matches("-?\\d+(\\.\\d+)?")) {
                greaterBO.setValue(Double.valueOf(exps[1].trim()));
                return greaterBO;
            }
            if (exps[1].trim().startsWith("%") && exps[1].trim().endsWith("%")) {
                exps[1] = exps[1].trim().substring(1, exps[1].trim().length() - 1);
            }
        }
        greaterBO.setValue(exps[1] == null ? null : exps[1].trim());
        return greaterBO;
    }

    /**条件排序
     * @param dbQuery
     * @return
     */
    public Bson getSort(DBQuery dbQuery){
        Map<String, Object> sortMap = dbQuery.getSort();
        if (sortMap == null){
            return null;
        }

        BasicDBObject basicDBObject=new BasicDBObject();
        for (Map.Entry<String,Object> aMap : sortMap.entrySet()) {
            String mapKey = aMap.getKey();
            // Only "asc" in any letter case sorts ascending; every other value, including null,
            // which becomes "null", sorts descending. Example: {age: "ASC", time: "x"} gives {age:
            // 1, time: -1}, with priority following the map's iteration order.
            String value = ("" + aMap.getValue()).toLowerCase();
            Integer sortType = "asc".equals(value)?1:-1;
            basicDBObject.put(mapKey ,sortType);
        }
        return basicDBObject;
    }
}
