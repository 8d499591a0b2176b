/*
 * Reads a step's input handles from its config. A string handle looks up that data entry; a map
 * handle becomes a new object whose values go through calVar, so {"score": "${inc}"} with inc 5
 * gives {"score": 5}. Any other handle, including an absent one, gives null.
 */
package com.lorrorix.lowcode.util;

import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class InputUtil implements IInputUtil {

    @Resource
    private VariableUtil variableUtil;

    @Override
    public Object getHandleData(ProcessContent content, String key) {
        Object handle = content.getStepConf().get(key);
        if (handle instanceof String name) {
            return content.getData().get(name);
        }
        if (handle instanceof Map<?, ?> mapping) {
            JSONObject result = new JSONObject();
            mapping.forEach((field, value) -> result.put(field.toString(), variableUtil.calVar(content, value)));
            return result;
        }
        return null;
    }

    @Override
    public Map<String, Object> getHandleObject(ProcessContent content, String key) {
        Object data = getHandleData(content, key);
        // A string handle that names a text entry gives null here.
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    @Override
    public <T> T getHandleObject(ProcessContent content) {
        return (T) getHandleData(content, "paramsKey");
    }
}
