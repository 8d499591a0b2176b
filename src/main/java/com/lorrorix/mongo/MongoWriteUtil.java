/*
 * Wraps MongoDB writes (insert, update by id or by condition, field increment, delete) as a Spring
 * service, fetching each collection by database and table name from the injected client holder.
 * Callers pass plain maps that are wrapped into BSON Documents. Condition maps name the key by
 * "id" with a hex string, which formatId rewrites in place as an ObjectId under "_id", so the
 * caller's map is changed. Updates use $set and increments use $inc.
 */
package com.lorrorix.mongo;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.annotation.Resource;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MongoWriteUtil {

    @Resource
    private MongoClientInit mongoClientInit;

    /**
     *
     * @param database 数据库名称,必填
     * @param table 表名,必填
     * @param map 内容
     * @return 主键值
     * @throws BizException
     */
    public Object insert(String database, String table, Map<String, Object> map) throws BizException {
        // A null or empty map skips the write and returns null instead of a key.
        if (map == null || map.size() == 0) {
            return null;
        }
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(database, table);
        Document document = new Document(map);
        mongoCollection.insertOne(document);
        // When the map has no _id, the driver adds a generated ObjectId to the document during
        // insertOne, so this returns that value or the caller's own _id.
        return document.get("_id");
    }

    public void insertList(String database, String table, List<Map<String, Object>> list) throws BizException {
        if (list == null || list.size() == 0) {
            return;
        }
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(database, table);
        List<Document> docList = new ArrayList<>();
        for (Map<String, Object> map : list) {
            Document document = new Document(map);
            docList.add(document);
        }
        // All documents are sent in a single insertMany call.
        mongoCollection.insertMany(docList);
    }

    /**
     * 根据id更新
     * @param database  数据库
     * @param table 表
     * @param map 更新内容
     * @throws BizException 异常
     */
    public void update(String database, String table, Map<String, Object> map) throws BizException {
        if (map.get("id") == null) {
            throw new BizException(ResultCode.PARAM_IS_ERROR, "id_is_null");
        }
        // The id must be a String of 24 hex characters, or the ObjectId constructor below throws;
        // removing it keeps $set from writing an "id" field, and also changes the caller's map.
        String id = (String) map.get("id");
        map.remove("id");
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(database, table);
        Bson filter = new Document("_id", new ObjectId(id));
        Document updateDoc = new Document(map);
        // $set changes only the given fields, on at most one document.
        mongoCollection.updateOne(filter, new Document("$set", updateDoc));
    }

    /**
     * 根据条件更新,条件可多条件
     */
    public long update(String database, String table, Map<String, Object> condition, Map<String, Object> map) throws BizException {
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(database, table);
        this.formatId(condition);
        Bson filter = new Document(condition);
        Document updateDoc = new Document(map);
        UpdateResult updateResult = mongoCollection.updateMany(filter, new Document("$set",updateDoc));
        // Counts documents actually changed, so matches whose values were already equal are not
        // included.
        return updateResult.getModifiedCount();
    }

    /**
     * 根据条件自增字段,条件可多条件
     */
    public void inc(String dataBase, String table, Map<String, Object> condition, Pair<String,Integer> value) throws BizException {
        MongoCollection<Document> mongoCollection = mongoClientInit.getCollection(dataBase, table);
        this.formatId(condition);
        Bson filter = new Document(condition);
        // For example, Pair("count", 1) gives {$inc: {count: 1}}, and a negative value decrements.
        Document updateDoc = new Document(value.getKey(), value.getValue());
        mongoCollection.updateOne(filter, new Document("$inc",updateDoc));
    }

    /**
     * 根据条件删除
     *
     * @param dataBase 数据库名
     * @param table    表名
     * @param condition 条件
     * @throws BizException 抛出的异常
     */
    public long delete(String dataBase, String table, Map<String, Object> condition) throws BizException {
        this.formatId(condition);
        Bson filter = new Document(condition);
        MongoCollection<Document>mongoCollection = mongoClientInit.getCollection(dataBase, table);
        // An empty condition map becomes an empty filter, which matches every document in the
        // collection.
        DeleteResult deleteResult = mongoCollection.deleteMany(filter);
        return deleteResult.getDeletedCount();
    }

    /**
     * Moves a String "id" to "_id" as an ObjectId; maps without "id" are left untouched.
     */
    private void formatId(Map<String, Object> condition) {
        String id = (String) condition.get("id");
        if (id != null) {
            condition.put("_id", new ObjectId(id));
            condition.remove("id");
        }
    }
}
