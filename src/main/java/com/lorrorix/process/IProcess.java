package com.lorrorix.process;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

/**
 * One step of a flow, found by its name.
 */
public interface IProcess {

    void process(ProcessContent content) throws BizException;

    String getName();
}
