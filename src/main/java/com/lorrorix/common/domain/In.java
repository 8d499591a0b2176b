package com.lorrorix.common.domain;

import java.io.Serializable;
import java.util.List;

/**
 * An "in" condition: the rows whose field key holds one of the values.
 */
public class In implements Serializable {

    private String key;
    private List<Object> value;

    public In(String key, List<Object> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getValue() {
        return value;
    }
}
