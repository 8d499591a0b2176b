package com.lorrorix.lowcode.iutil;

import com.lorrorix.process.domain.ProcessContent;

public interface IVariableUtil {

    /** The step's config value of key with its ${name} variables resolved, null when absent. */
    String calVarInConf(ProcessContent content, String key);
}
