package com.lorrorix.common.util;

import cn.hutool.core.util.StrUtil;

/**
 * String checks (isBlank, isNotBlank), as hutool's StrUtil gives them.
 */
public class StringUtil extends StrUtil {
}
