package com.smart.common.Redis

import org.junit.jupiter.api.Test
import redis.clients.jedis.Jedis

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import static org.junit.jupiter.api.Assertions.*

/** Needs the Redis server that README and .ci/run set up. */
class RedisSubscribeTest {

    /** A caller's listener. */
    static class OrderListener extends RedisSubscribe {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>()

        // A lone String given to a dynamic super() call would be cast to String[] char by char.
        OrderListener() { super([:], ['orders'] as String[]) }

        @Override
        void onMessage(String channel, String message) { received.add(channel + ':' + message) }
    }

    @Test
    void listensFromStartUntilStop() {
        Jedis jedis = new Jedis('127.0.0.1', 6379)
        OrderListener listener = new OrderListener()
        listener.start()
        assertTrue(listener.isStart())
        for (int i = 0; i < 100 && !listener.isSubscribed(); i++) { sleep(50) }

        jedis.publish('orders', 'A-1')
        assertEquals('orders:A-1', listener.received.poll(5, TimeUnit.SECONDS))

        listener.stop()
        assertTrue(listener.isStop())
        assertFalse(listener.isStart())
        for (int i = 0; i < 100 && listener.isSubscribed(); i++) { sleep(50) }
        assertEquals(0L, jedis.publish('orders', 'A-2'))
        jedis.close()
    }
}
