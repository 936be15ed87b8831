/*
 * Listens on Redis channels from a background thread: start() spawns a thread whose run() passes
 * this listener and its channels to CacheUtils.subscribe, and stop() unsubscribes; subclasses
 * handle messages and may use dataMap.
 */
package com.smart.common.Redis

import com.smart.common.util.CacheUtils

import redis.clients.jedis.JedisPubSub

/**
 * redis 订阅key
 */
abstract class RedisSubscribe extends JedisPubSub implements Runnable {

  protected Map<String, Object> dataMap
  protected String[] channels
  protected boolean isStart = false
  protected boolean isStop = false

  RedisSubscribe(Map<String, Object> dataMap, String... channels) {
    this.dataMap = dataMap
    this.channels = channels
  }

  @Override
  void run() {
    CacheUtils.subscribe(this, channels)
  }

  /**
   * 启动
   */
  void start() {
    (new Thread(this)).start()
    // These flags are set as soon as the thread is launched, not when the subscription actually
    // succeeds.
    isStart = true
    isStop = false
  }

  /**
   * 停止
   */
  void stop() {
    this.unsubscribe()
    isStop = true
    isStart = false
  }

  /**
   * 是否启动
   */
  boolean isStart() {
    return isStart
  }

  boolean isStop() {
    return isStop
  }
}
