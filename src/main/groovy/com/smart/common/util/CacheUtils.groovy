/*
 * Redis access on a Jedis pool built from the redis.host and redis.port settings. The host
 * application keeps each user session as a Redis hash under SESSION_PREFIX plus the session id;
 * this class reads those hashes and subscribes listeners to channels. flush rebuilds the pool
 * from the settings, as needed after the admin server pushes new ones.
 */
package com.smart.common.util

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub
import redis.clients.jedis.ScanParams
import redis.clients.jedis.ScanResult

class CacheUtils {
    /** 会话在Redis中的键前缀 */
    public static final String SESSION_PREFIX = "session:"

    private static JedisPool pool = createPool()

    private static JedisPool createPool() {
        return new JedisPool(new JedisPoolConfig(), PropertyUtils.getDefault("redis.host"),
                Integer.valueOf(PropertyUtils.getDefault("redis.port")))
    }

    private static <T> T withJedis(Closure<T> action) {
        Jedis jedis = pool.resource
        try {
            return action.call(jedis)
        } finally {
            jedis.close()
        }
    }

    /**
     * 订阅频道，阻塞直到listener退订
     */
    static void subscribe(JedisPubSub listener, String... channels) {
        withJedis { Jedis jedis -> jedis.subscribe(listener, channels) }
    }

    /**
     * 读取会话中的全部值
     * @return 会话的值，会话不存在时为null
     */
    static Map<String, String> getFromSession(String sessionId) {
        Map<String, String> map = withJedis { Jedis jedis -> jedis.hgetAll(SESSION_PREFIX + sessionId) }
        return map.isEmpty() ? null : map
    }

    /**
     * 读取会话中的一个值
     */
    static String getFromSession(String sessionId, String key) {
        return withJedis { Jedis jedis -> jedis.hget(SESSION_PREFIX + sessionId, key) }
    }

    /**
     * 全部会话的值
     */
    static List<Map<String, String>> getSessions() {
        return withJedis { Jedis jedis ->
            List<Map<String, String>> sessions = []
            ScanParams params = new ScanParams().match(SESSION_PREFIX + "*")
            String cursor = ScanParams.SCAN_POINTER_START
            while (true) {
                ScanResult<String> result = jedis.scan(cursor, params)
                result.result.each { String key -> sessions.add(jedis.hgetAll(key)) }
                cursor = result.stringCursor
                if (cursor == ScanParams.SCAN_POINTER_START) {
                    return sessions
                }
            }
        }
    }

    /**
     * 按当前配置重建连接池
     */
    static synchronized void flush() {
        JedisPool old = pool
        pool = createPool()
        old.close()
    }
}
