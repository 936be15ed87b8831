/*
 * The settings of the library, read once from smart-common.properties on the class path. The admin
 * server may push new values, which putDefault merges in; every reader then sees them.
 */
package com.smart.common.util

import java.util.concurrent.ConcurrentHashMap

class PropertyUtils {
    private static final String FILE_NAME = "smart-common.properties"
    private static final Map<String, String> defaults = new ConcurrentHashMap<>()

    static {
        Properties properties = new Properties()
        PropertyUtils.classLoader.getResourceAsStream(FILE_NAME)?.withReader("UTF-8") { properties.load(it) }
        properties.each { k, v -> defaults.put(k.toString(), v.toString()) }
    }

    /**
     * 读取配置
     * @param key 配置名
     * @return 配置值，不存在时为null
     */
    static String getDefault(String key) {
        return defaults.get(key)
    }

    /**
     * 全部配置（副本）
     */
    static Map<String, String> getDefault() {
        return new TreeMap<String, String>(defaults)
    }

    /**
     * 合并配置
     * @param map 新的配置
     */
    static void putDefault(Map<String, String> map) {
        defaults.putAll(map)
    }
}
