package com.lorrorix.common.domain;

import java.io.Serializable;

/**
 * Paging of a list query; page numbers start at 1. Both are null when the query is not paged.
 */
public class Page implements Serializable {

    private Integer pageNum;
    private Integer pageSize;

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
