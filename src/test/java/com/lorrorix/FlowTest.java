/*
 * Starts the whole application on a random port against an in-memory Mongo server, posts flows as
 * JSON text and checks the data that comes back. Steps with no returnKey are found under the
 * default keys the steps use, such as "count" and "data". Each test starts from an empty database,
 * and most seed the four users first, so their counts and orders rest on that fixed set.
 */
package com.lorrorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.Page;
import com.lorrorix.lowcode.iutil.IDbReadUtil;
import com.lorrorix.mongo.MongoWriteUtil;
import com.lorrorix.mongo.store.MongoAddProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.mongodb.client.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Each step run through POST /process, as the program joins it, against mongo-java-server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FlowTest {

    /**
     * Ages 30, 25, 40, 35 and statuses a, a, b, c: two rows have status a, and by age the order is
     * Bob, Ann, Dee, Cid.
     */
    private static final String USERS = """
            {"users": [{"name": "Ann", "age": 30, "status": "a"}, {"name": "Bob", "age": 25, "status": "a"},
                       {"name": "Cid", "age": 40, "status": "b"}, {"name": "Dee", "age": 35, "status": "c"}]}""";

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // The server binds a free local port before the context starts, and the Mongo URI points
        // there.
        InetSocketAddress address = new MongoServer(new MemoryBackend()).bind();
        registry.add("spring.data.mongodb.uri", () -> "mongodb://localhost:" + address.getPort());
    }

    @Resource
    private TestRestTemplate restTemplate;
    @Resource
    private MongoClient mongoClient;
    @Resource
    private List<IDbReadUtil> dbReadUtils;
    @Resource
    private MongoWriteUtil mongoWriteUtil;

    @BeforeEach
    void emptyDatabase() {
        // Dropped before each test so that counts and orders do not carry over.
        mongoClient.getDatabase("lowcode").drop();
    }

    private ResponseEntity<String> post(String steps, String data) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // steps and data are pasted in as raw JSON text, so each must already be valid JSON.
        String body = "{\"steps\": " + steps + ", \"data\": " + data + "}";
        return restTemplate.postForEntity("/process", new HttpEntity<>(body, headers), String.class);
    }

    private JSONObject run(String steps, String data) {
        ResponseEntity<String> answer = post(steps, data);
        // The body is the failure message, so a 400 shows its code and msg.
        assertEquals(200, answer.getStatusCodeValue(), answer.getBody());
        return JSON.parseObject(answer.getBody());
    }

    private void seedUsers() {
        // Inserts the four users as one batch.
        run("""
                [{"process": "mongoAdd", "table": "user", "handleType": "batch", "paramsKey": "users", "insertParams": "users"}]""",
                USERS);
    }

    private String idOf(String name) {
        // The data entry name holds the filter map; with no returnKey the found row is spread into
        // the data, so its _id is read from the top level.
        return run("[{\"process\": \"mongoQueryOne\", \"table\": \"user\", \"paramsKey\": \"name\"}]",
                "{\"name\": {\"name\": \"" + name + "\"}}").getString("_id");
    }

    @Test
    void addInsertsOneRowAndAnswersItsId() {
        // The add answers the new id under newId; the count, with no returnKey, lands under
        // "count".
        JSONObject data = run("""
                [{"process": "mongoAdd", "table": "user", "insertParams": "user", "returnKey": "newId"},
                 {"process": "mongoQueryCount", "table": "user", "paramsKey": "user"}]""",
                "{\"user\": {\"name\": \"Ann\", \"age\": 30}}");
        // An ObjectId's text: 24 lowercase hex digits.
        assertTrue(data.getString("newId").matches("[0-9a-f]{24}"), data.getString("newId"));
        assertEquals(1, data.getIntValue("count"));
    }

    @Test
    void addBatchInsertsTheListAndAnswersItsSize() {
        // The replace adds an empty map "all" before users, so the second count matches every row;
        // the batch answer, 4, is under "count".
        JSONObject data = run("""
                [{"process": "mongoAdd", "table": "user", "handleType": "batch", "paramsKey": "users", "insertParams": "users"},
                 {"process": "mongoQueryCount", "table": "user", "paramsKey": "all", "returnKey": "stored"}]""",
                USERS.replace("{\"users\"", "{\"all\": {}, \"users\""));
        assertEquals(4, data.getIntValue("count"));
        assertEquals(4, data.getIntValue("stored"));
    }

    @Test
    void queryPagesSortsFiltersAndCounts() {
        seedUsers();
        // The first step sorts by age ascending at 2 per page, so page 1 is Bob and Ann and page 2
        // is Dee and Cid, with totals of 4 rows over 2 pages. Sorting descending with one row and
        // no pageNum gives page 1, which is Cid. Only Dee contains e. The "or" keeps Bob and Cid.
        // Statuses a and c keep Ann, Bob and Dee. Age 35 and up is Dee, then Cid. An unquoted %i%
        // still matches Cid.
        JSONObject data = run("""
                [{"process": "mongoQuery", "table": "user", "sort": {"age": "asc"}, "pageSize": "2", "pageNum": "${page}",
                  "columns": "name, age", "selectTotalCount": "true"},
                 {"process": "mongoQuery", "table": "user", "sort": {"age": "desc"}, "pageSize": "1", "columns": "name", "returnKey": "oldest"},
                 {"process": "mongoQuery", "table": "user", "condition": "name like '%e%'", "columns": "name", "returnKey": "like"},
                 {"process": "mongoQuery", "table": "user", "condition": "name = ${a} or name = ${b}", "sort": {"name": "asc"},
                  "columns": "name", "returnKey": "or"},
                 {"process": "mongoQuery", "table": "user", "in": [{"key": "status", "value": "${statuses}"}], "sort": {"name": "asc"},
                  "columns": "name", "returnKey": "in"},
                 {"process": "mongoQuery", "table": "user", "condition": "age >= 35", "sort": {"age": "asc"}, "columns": "name", "returnKey": "range"},
                 {"process": "mongoQuery", "table": "user", "condition": "name like %i%", "columns": "name", "returnKey": "unquotedLike"}]""",
                "{\"page\": 2, \"a\": \"Bob\", \"b\": \"Cid\", \"statuses\": [\"a\", \"c\"]}");
        // Only the listed columns come back, without _id.
        assertEquals("[{\"name\":\"Dee\",\"age\":35},{\"name\":\"Cid\",\"age\":40}]", data.getString("data"));
        // The totals are spread into the data beside the rows under "data".
        assertEquals(4, data.getIntValue("totalCount"));
        assertEquals(2, data.getIntValue("totalPage"));
        assertEquals("[{\"name\":\"Cid\"}]", data.getString("oldest"));
        assertEquals("[{\"name\":\"Dee\"}]", data.getString("like"));
        assertEquals("[{\"name\":\"Bob\"},{\"name\":\"Cid\"}]", data.getString("or"));
        assertEquals("[{\"name\":\"Ann\"},{\"name\":\"Bob\"},{\"name\":\"Dee\"}]", data.getString("in"));
        assertEquals("[{\"name\":\"Dee\"},{\"name\":\"Cid\"}]", data.getString("range"));
        assertEquals("[{\"name\":\"Cid\"}]", data.getString("unquotedLike"));
    }

    @Test
    void queryByIdCountsTheRowItFinds() {
        seedUsers();
        // An "id" key in the input matches the row's _id; the total count then counts that one
        // row.
        JSONObject data = run("""
                [{"process": "mongoQuery", "table": "user", "paramsKey": "q", "columns": "name", "selectTotalCount": "true"}]""",
                "{\"q\": {\"id\": \"" + idOf("Cid") + "\"}}");
        assertEquals("[{\"name\":\"Cid\"}]", data.getString("data"));
        assertEquals(1, data.getIntValue("totalCount"));
    }

    @Test
    void queryOneFindsByIdAndJoinsTheOtherTable() {
        seedUsers();
        // Orders are inserted first; the query's row is spread into the data with its join list
        // under "orders".
        JSONObject data = run("""
                [{"process": "mongoAdd", "table": "order", "handleType": "batch", "paramsKey": "orders", "insertParams": "orders"},
                 {"process": "mongoQueryOne", "table": "user", "paramsKey": "q",
                  "join": [{"table": "order", "key": "name", "joinKey": "userName", "returnKey": "orders"}]}]""",
                "{\"q\": {\"id\": \"" + idOf("Bob") + "\"}, \"orders\": [{\"userName\": \"Bob\", \"item\": \"pen\"},"
                        + " {\"userName\": \"Ann\", \"item\": \"cup\"}, {\"userName\": \"Bob\", \"item\": \"ink\"}]}");
        assertEquals("Bob", data.getString("name"));
        JSONArray orders = data.getJSONArray("orders");
        // Two of the three orders are Bob's, in insertion order, so ink comes second.
        assertEquals(2, orders.size());
        assertEquals("ink", orders.getJSONObject(1).getString("item"));
    }

    @Test
    void queryCountCountsByMapOrByTheNamedValue() {
        seedUsers();
        // A map input counts the rows with status a, which gives 2; a name entry holding the text
        // "Bob" counts 1.
        JSONObject data = run("""
                [{"process": "mongoQueryCount", "table": "user", "paramsKey": "q", "returnKey": "byMap"},
                 {"process": "mongoQueryCount", "table": "user", "paramsKey": "name"}]""",
                "{\"q\": {\"status\": \"a\"}, \"name\": \"Bob\"}");
        assertEquals(2, data.getIntValue("byMap"));
        assertEquals(1, data.getIntValue("count"));
    }

    @Test
    void updateSetsFieldsAndUpsertInsertsWhenNothingMatches() {
        seedUsers();
        // The first update sets vip on the two status a rows and answers 2 under "count". No row
        // is named Eve, so the upsert inserts one and answers 1. The count then finds 3 rows with
        // vip true.
        JSONObject data = run("""
                [{"process": "mongoUpdate", "table": "user", "queryParams": "q", "updateParams": "u"},
                 {"process": "mongoUpdate", "table": "user", "queryParams": "eve", "updateParams": "u", "upsert": "yes", "returnKey": "upserted"},
                 {"process": "mongoQueryCount", "table": "user", "paramsKey": "u", "returnKey": "vips"}]""",
                "{\"q\": {\"status\": \"a\"}, \"eve\": {\"name\": \"Eve\"}, \"u\": {\"vip\": true}}");
        assertEquals(2, data.getIntValue("count"));
        assertEquals(1, data.getIntValue("upserted"));
        assertEquals(3, data.getIntValue("vips"));
    }

    @Test
    void increaseAddsToTheMatchingRow() {
        seedUsers();
        // Two increases of 5, starting from a row with no score, give 10; ${inc} keeps 5 as a
        // number.
        JSONObject data = run("""
                [{"process": "mongoIncrease", "table": "user", "paramsKey": "q", "dataHandle": {"score": "${inc}"}},
                 {"process": "mongoIncrease", "table": "user", "paramsKey": "q", "dataHandle": {"score": "${inc}"}},
                 {"process": "mongoQueryOne", "table": "user", "paramsKey": "q", "columns": "score", "returnKey": "row"}]""",
                "{\"q\": {\"name\": \"Cid\"}, \"inc\": 5}");
        assertEquals(10, data.getJSONObject("row").getIntValue("score"));
    }

    @Test
    void deleteRemovesTheMatchingRows() {
        seedUsers();
        // The delete answers the 2 removed status a rows under "count"; 2 rows are left.
        JSONObject data = run("""
                [{"process": "mongoDelete", "table": "user", "paramsKey": "q"},
                 {"process": "mongoQueryCount", "table": "user", "paramsKey": "all", "returnKey": "left"}]""",
                "{\"q\": {\"status\": \"a\"}, \"all\": {}}");
        assertEquals(2, data.getIntValue("count"));
        assertEquals(2, data.getIntValue("left"));
    }

    @Test
    void readAndWriteCallsOfOtherModules() throws Exception {
        seedUsers();
        // The reader named "mongo" is called directly, as other code would call it.
        IDbReadUtil mongo = dbReadUtils.stream().filter(util -> "mongo".equals(util.getName())).findFirst().orElseThrow();
        Map<String, Object> update = new HashMap<>(Map.of("id", idOf("Ann"), "age", 31));
        // The id entry picks Ann's row and age 31 is set, with a null database name.
        mongoWriteUtil.update(null, "user", update);
        assertEquals(1L, mongo.findCount(null, "user", Map.of("age", 31)));

        // Inserted with its own _id, so it comes last and keeps "u5".
        mongoWriteUtil.insert(null, "user", new HashMap<>(Map.of("_id", "u5", "name", "Eve")));
        DBQuery dbQuery = new DBQuery();
        dbQuery.setTable("user");
        // A query with only a table reads every row in insertion order; the first seeded row has a
        // generated ObjectId.
        JSONArray all = (JSONArray) mongo.find(dbQuery);
        assertEquals(5, all.size());
        assertTrue(all.getJSONObject(0).getString("_id").matches("[0-9a-f]{24}"));
        assertEquals("u5", all.getJSONObject(4).getString("_id"));
        // findOne gives the first row, which is Ann.
        assertEquals("Ann", mongo.findOne(dbQuery).getString("name"));

        dbQuery.setConditionMap(new HashMap<>());
        Page page = new Page();
        page.setPageSize(3);
        dbQuery.setPage(page);
        ProcessContent content = new ProcessContent();
        content.setStepConf(JSON.parseObject("{\"selectTotalCount\": \"true\"}"));
        // 5 rows at 3 per page give 2 pages, rounding up; the step config's "true" text turns the
        // totals on.
        assertEquals(JSON.parseObject("{\"totalCount\": 5, \"totalPage\": 2}"), mongo.queryTotalCount(content, dbQuery));

        // The non-map element is dropped and the map is kept; a value that is not a list gives
        // null.
        List<Map<String, Object>> copy = MongoAddProcess.castListMap(List.of(Map.of("a", 1), "no map"), String.class, Object.class);
        assertEquals(List.of(Map.of("a", 1)), copy);
        assertNull(MongoAddProcess.castListMap("no list", String.class, Object.class));
    }

    @Test
    void mistakesAnswer400WithTheirMessage() {
        // Each case fails a different check: no table, no delete filter, no update data, an
        // increase value "x" that is plain text rather than a variable, and a step name no bean
        // has.
        String[][] cases = {
                {"[{\"process\": \"mongoQuery\"}]", "table_is_null"},
                {"[{\"process\": \"mongoDelete\", \"table\": \"user\"}]", "input_db_query_is_null"},
                {"[{\"process\": \"mongoUpdate\", \"table\": \"user\", \"queryParams\": \"q\"}]", "update_data_is_null"},
                {"[{\"process\": \"mongoIncrease\", \"table\": \"user\", \"paramsKey\": \"q\", \"dataHandle\": {\"score\": \"x\"}}]", "score_is_null"},
                {"[{\"process\": \"mongoNothing\"}]", "process_is_null"}};
        for (String[] mistake : cases) {
            // Every case posts the same data, so only the steps differ.
            ResponseEntity<String> answer = post(mistake[0], "{\"q\": {\"name\": \"Ann\"}}");
            assertEquals(400, answer.getStatusCodeValue());
            assertEquals(mistake[1], JSON.parseObject(answer.getBody()).getString("msg"));
            // The code is the enum constant's name.
            assertEquals("PARAM_IS_ERROR", JSON.parseObject(answer.getBody()).getString("code"));
        }
    }
}
