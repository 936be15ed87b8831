/*
 * Shared constants. The charsets are fixed; PACKAGE_NAME comes from the properties and is read
 * again by reloadProperties after the admin server pushes new ones.
 */
package com.smart.common

import com.smart.common.util.PropertyUtils

class Constants {
    public static final String CHARSET_UTF8 = "UTF-8"
    public static final String CHARSET_GBK = "GBK"

    /** 本系统包名，登录管理端时作为客户端名称 */
    public static String PACKAGE_NAME = PropertyUtils.getDefault("package.name")

    /**
     * 重新读取配置
     */
    static void reloadProperties() {
        PACKAGE_NAME = PropertyUtils.getDefault("package.name")
    }
}
