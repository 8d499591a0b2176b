package com.lorrorix.lowcode.iutil;

import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

/**
 * A step's inputs. A handle is a config value: a string names a data entry, an object is a
 * mapping whose values are resolved as variables.
 */
public interface IInputUtil {

    Object getHandleData(ProcessContent content, String key);

    /** The handle of key as a map, null when it is none. */
    Map<String, Object> getHandleObject(ProcessContent content, String key);

    /** The step's main input, the handle of paramsKey, of any type. */
    <T> T getHandleObject(ProcessContent content);
}
