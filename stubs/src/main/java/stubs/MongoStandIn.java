/*
 * Stand-in for a MongoDB server, so that the back end can be started and used by hand where no
 * MongoDB can be installed: mongo-java-server with its memory backend, on 127.0.0.1 and the port
 * the back end's settings name (27017, or the first argument). The data lives until it stops.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
