package com.lorrorix.mongo;

import com.lorrorix.common.util.StringUtil;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import javax.annotation.Resource;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds the Mongo client that Spring Boot makes from the spring.data.mongodb settings.
 */
@Component
public class MongoClientInit {

    @Resource
    private MongoClient mongoClient;

    @Value("${spring.data.mongodb.database}")
    private String database;

    /**
     * The collection table of database; a blank database means the default one.
     */
    public MongoCollection<Document> getCollection(String database, String table) {
        return mongoClient.getDatabase(StringUtil.isBlank(database) ? this.database : database).getCollection(table);
    }
}
