package com.lorrorix.common.util;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

public class DateUtils {

    /**
     * Formats a date with a pattern such as "yyyy-MM-dd HH:mm:ss".
     */
    public static String DateToStr(Date date, String pattern) {
        return DateUtil.format(date, pattern);
    }
}
