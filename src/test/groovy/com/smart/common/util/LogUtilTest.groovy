/*
 * Routes LogUtil's logger into an in-memory ListAppender at DEBUG, with additivity off so lines do
 * not also reach parent appenders, and restores the logger, LogUtil.isLogUserInfo and the request
 * binding after each test. The tests check the user prefix read from the session bound to the
 * request, the layouts of error lines, and that stdOut prints under dev but not under prod.
 */
package com.smart.common.util

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.smart.common.exception.ServiceException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder
import redis.clients.jedis.Jedis

import static org.junit.jupiter.api.Assertions.*

/** Captures LogUtil's lines through logback; the user prefix needs the Redis of README. */
class LogUtilTest {
    Logger logger = (Logger) LoggerFactory.getLogger(LogUtil)
    ListAppender<ILoggingEvent> appender = new ListAppender<>()

    @BeforeEach
    void capture() {
        appender.start()
        logger.addAppender(appender)
        // DEBUG is needed or logDebug's line would not be captured.
        logger.level = Level.DEBUG
        logger.additive = false
    }

    @AfterEach
    void release() {
        logger.detachAppender(appender)
        logger.additive = true
        LogUtil.isLogUserInfo = false
        RequestContextHolder.resetRequestAttributes()
    }

    List<String> lines() { appender.list*.formattedMessage }

    @Test
    void userPrefixFromTheBoundSession() {
        new Jedis('127.0.0.1', 6379).withCloseable { it.hmset('session:log-sid', [userId: 'u1', tenantId: 't1']) }
        RequestContextHolder.setRequestAttributes([getSessionId: { 'log-sid' }] as RequestAttributes)
        LogUtil.logInfo('off')
        LogUtil.isLogUserInfo = true
        LogUtil.logInfo('on')
        LogUtil.logDebug('Order', 'saved %s of %d', 'A-1', 2)
        LogUtil.logWarn('warn')
        // The prefix comes from the session's userId and tenantId, only after isLogUserInfo is on
        // and only for info and debug; logDebug puts the tag in brackets and fills the %s and %d
        // format.
        assertEquals(['off', 'UID:u1 - TID:t1 - on', 'UID:u1 - TID:t1 - [Order]saved A-1 of 2', 'warn'], lines())
    }

    @Test
    void errorLayouts() {
        LogUtil.logError('8002', 'Failed', [controller: 'order', action: 'save'], 'boom')
        LogUtil.logError('Failed', null, 'boom')
        LogUtil.logError(new ServiceException('9001', 'No stock'), null)
        LogUtil.logError('oops')
        // Without controller and action the line starts at Code, the one-argument form falls back
        // to title Error and code 8001, and a ServiceException gives both message and code.
        assertEquals(['Failed\n\tController: order, Action: save, Code: 8002\n\tException: boom\n',
                      'Failed\n\tCode: \n\tException: boom\n',
                      'No stock\n\tCode: 9001\n\tException: No stock\n',
                      'Error\n\tController: , Action: , Code: 8001\n\tException: oops\n'], lines())
        assertTrue(appender.list.every { it.level == Level.ERROR })
    }

    @Test
    void stdOutOnlyInDev() {
        PrintStream out = System.out
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        // Output is captured by swapping System.out, and the finally block restores it and sets
        // deploy.env back to dev for later tests.
        System.out = new PrintStream(buffer, true)
        try {
            LogUtil.stdOut('dev line')
            PropertyUtils.putDefault(['deploy.env': 'prod'])
            // The fresh copy reads deploy.env while prod is set, so its stdOut must print nothing.
            freshLogUtil().stdOut('prod line')
        } finally {
            System.out = out
            PropertyUtils.putDefault(['deploy.env': 'dev'])
        }
        assertTrue(buffer.toString().contains('dev line'))
        assertFalse(buffer.toString().contains('prod line'))
    }

    /** LogUtil reads deploy.env once when loaded, so a new deployment is a new copy of the class. */
    static Class freshLogUtil() {
        // The loader defines its own LogUtil from the class file's bytes and leaves every other
        // class to the parent, so the copy shares PropertyUtils and sees the changed setting.
        byte[] bytes = LogUtil.getResourceAsStream('LogUtil.class').bytes
        new ClassLoader(LogUtil.classLoader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) {
                if (name != LogUtil.name) {
                    return super.loadClass(name, resolve)
                }
                // findLoadedClass is checked first because defining the same name twice in one
                // loader throws LinkageError.
                findLoadedClass(name) ?: defineClass(name, bytes, 0, bytes.length)
            }
        }.loadClass(LogUtil.name)
    }
}
