/*
 * Checks, without a MongoDB server, how MongoReadBase turns a DBQuery's condition string into a
 * filter map and its sort map into a sort document. Each test builds a DBQuery, runs the
 * conversion and compares the result's JSON text.
 */
package com.lorrorix.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrorix.common.domain.DBQuery;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules that turn a condition string and a sort into Mongo filters; no server needed.
 */
class MongoReadBaseTest {

    private final MongoReadBase readBase = new MongoReadBase();

    /**
     * An empty condition map is set before initGreater fills it, and the map is then rendered as
     * JSON so that filters compare as text.
     */
    private String condition(String condition) {
        DBQuery dbQuery = new DBQuery();
        dbQuery.setConditionMap(new HashMap<>());
        dbQuery.setCondition(condition);
        readBase.initGreater(dbQuery);
        return new BasicDBObject(dbQuery.getConditionMap()).toJson();
    }

    @Test
    void eachOperatorBecomesItsFilter() {
        // Unquoted numbers come out as doubles, so 5 is expected as 5.0, while the quoted '5'
        // stays a string.
        assertEquals("{\"age\": {\"$gte\": 5.0}}", condition("age >= 5"));
        assertEquals("{\"age\": {\"$lte\": 5.0}}", condition("age <= 5"));
        assertEquals("{\"age\": {\"$gt\": 5.0}}", condition("age > 5"));
        assertEquals("{\"age\": {\"$lt\": 5.0}}", condition("age < 5"));
        assertEquals("{\"code\": {\"$gt\": \"5\"}}", condition("code > '5'"));
        assertEquals("{\"name\": {\"$ne\": \"Bob\"}}", condition("name != Bob"));
        assertEquals("{\"name\": \"Bob\"}", condition("name = 'Bob'"));
        // The percent signs around a like value are removed, leaving the regex ab.
        assertEquals("{\"name\": {\"$regex\": \"ab\"}}", condition("name like '%ab%'"));
        assertEquals("{\"name\": null}", condition("name = null"));
        assertEquals("{}", condition("no operator here"));
    }

    @Test
    void andOrSplitAndDropFragmentsWithoutOperator() {
        // The fragment "nothing" has no operator, so it is left out of the $and list.
        assertEquals("{\"$and\": [{\"age\": {\"$gt\": 5.0}}, {\"name\": \"Bob\"}]}",
                condition("age > 5 and name = Bob and nothing"));
        assertEquals("{\"$or\": [{\"name\": \"Bob\"}, {\"name\": {\"$regex\": \"i\"}}]}",
                condition("name = Bob or name like '%i%'"));
    }

    @Test
    void sortIsAscendingOnlyForAsc() {
        Map<String, Object> sort = new LinkedHashMap<>();
        sort.put("age", "ASC");
        sort.put("name", "desc");
        // ASC gives 1, while desc and null both give -1. The LinkedHashMap keeps the keys in order
        // so the JSON matches.
        sort.put("score", null);
        DBQuery dbQuery = new DBQuery();
        dbQuery.setSort(sort);
        assertEquals("{\"age\": 1, \"name\": -1, \"score\": -1}", ((BasicDBObject) readBase.getSort(dbQuery)).toJson());
    }
}
