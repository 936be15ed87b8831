/*
 * Clears every session:* key, writes three session hashes, one without a user, one with a user and
 * one with a user and a tenant, and reads them through CacheUtils and counts them through Common.
 * The counts 3, 2, 1 follow from which hashes hold userId and tenantId.
 */
package com.smart.common.util

import org.junit.jupiter.api.Test
import redis.clients.jedis.Jedis

import static org.junit.jupiter.api.Assertions.*

/** Sessions are written as the host application keeps them; needs the Redis of README. */
class CacheUtilsTest {

    @Test
    void sessionReadsAndCounts() {
        Jedis jedis = new Jedis('127.0.0.1', 6379)
        jedis.keys('session:*').each { jedis.del(it) }
        jedis.hmset('session:anon', [lang: 'zh'])
        jedis.hmset('session:u1', [userId: '1', userName: 'alice'])
        jedis.hmset('session:u2', [userId: '2', userName: 'bob', tenantId: '7'])
        jedis.close()

        assertEquals([userId: '2', userName: 'bob', tenantId: '7'], CacheUtils.getFromSession('u2'))
        assertEquals('alice', CacheUtils.getFromSession('u1', SessionConstants.KEY_USER_NAME))
        // A session with no hash comes back as null rather than an empty map.
        assertNull(CacheUtils.getFromSession('nobody'))
        assertNull(CacheUtils.getFromSession('u1', SessionConstants.KEY_TENANT_ID))
        assertEquals([3, 2, 1], [Common.getOnlineCount(), Common.getLoginCount(), Common.getValidLoginCount()])
    }
}
