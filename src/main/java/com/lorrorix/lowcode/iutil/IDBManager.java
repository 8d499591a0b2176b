package com.lorrorix.lowcode.iutil;

import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.process.domain.ProcessContent;

public interface IDBManager {

    /** The query that a query step's config and main input describe, for a database of dbType. */
    DBQuery getDBQuery(ProcessContent content, String dbType);
}
