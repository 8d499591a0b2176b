package com.lorrorix.mongo.domain;

/**
 * One comparison of a condition string: key, Mongo operator (or "=") and value.
 */
public class GreaterBO {

    private String key;
    private String symbol;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
