/*
 * Stand-in for a MongoDB server, so that the back end can be started and used by hand where no
 * MongoDB can be installed: mongo-java-server with its memory backend, on 127.0.0.1 and the port
 * the back end's settings name (27017). The data lives until it stops.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:27017");
    }
}
