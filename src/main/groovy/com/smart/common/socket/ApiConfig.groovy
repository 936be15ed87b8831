/*
 * The api. settings, with that prefix taken off (api.url is kept as url). They are read when the
 * class loads and again by loadProperties after the admin server pushes new settings.
 */
package com.smart.common.socket

import com.smart.common.util.PropertyUtils

import java.util.concurrent.ConcurrentHashMap

class ApiConfig {
    private static final String PREFIX = "api."

    public static final Map<String, String> config = new ConcurrentHashMap<>()

    static {
        loadProperties()
    }

    /**
     * 重新读取api配置
     */
    static synchronized void loadProperties() {
        Map<String, String> all = PropertyUtils.getDefault()
        config.clear()
        all.each { String key, String value ->
            if (key.startsWith(PREFIX)) {
                config.put(key.substring(PREFIX.length()), value)
            }
        }
    }
}
