/*
 * Runs one conversation between SocketUtils and an AdminServer on a free port. launch sends a
 * 60001 login with the app's name, version, number, environment and session counts; 60002 is
 * answered with all settings; 60003 merges pushed settings and calls the registered restart
 * methods; 60004 is answered with a new login. The test also checks framing when a message is
 * split over two segments or two share one, the log line for an unknown code, a send from the
 * client, and a new login after the server drops the link. next fails after 10 seconds without a
 * message.
 */
package com.smart.common.socket

import admin.AdminServer
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.smart.common.util.PropertyUtils
import grails.core.DefaultGrailsApplication
import grails.util.Holders
import grails.util.Metadata
import net.sf.json.JSONObject
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import static org.junit.jupiter.api.Assertions.*

/** The host's part: settings, GrailsApplication metadata, launch; the admin server is the stand-in. */
class SocketClientTest {
    // Static because restartOrders is registered as a reflected static method and called from the
    // client's thread.
    static AtomicInteger restarts = new AtomicInteger()

    static void restartOrders() { restarts.incrementAndGet() }

    // Port 0 lets the system pick a free port, which is put into admin.socket.port before launch.
    AdminServer server = new AdminServer(0).start()

    JSONObject next() {
        String message = server.received.poll(10, TimeUnit.SECONDS)
        assertNotNull(message, 'no message reached the admin server')
        return JSONObject.fromObject(message)
    }

    @Test
    void talksToTheAdminServer() {
        // Loading metadata from this YAML supplies the version 2.1.0 expected in the login.
        Metadata.getInstance(new ByteArrayInputStream('info:\n  app:\n    version: 2.1.0\n'.bytes))
        Holders.setGrailsApplication(new DefaultGrailsApplication())
        PropertyUtils.putDefault(['admin.socket.port': String.valueOf(server.serverSocket.localPort)])
        // A copy-on-write list lets the client thread append log events while the test reads them.
        ListAppender<ILoggingEvent> appender = new ListAppender<>(list: new CopyOnWriteArrayList<>())
        appender.start()
        ((Logger) LoggerFactory.getLogger(SocketClient)).addAppender(appender)

        SocketUtils.launch('007')
        JSONObject login = next()
        assertEquals(['60001', 'smart-common', '2.1.0', '007', 'dev'],
                [login.code, login.name, login.version, login.no, login.env])
        assertTrue(['onlineCount', 'loginCount', 'validLoginCount'].every { login.getString(it).isInteger() })

        server.send('{"code":"60002"}')
        JSONObject reply = next()
        assertEquals('60002', reply.code)
        assertEquals(PropertyUtils.getDefault(), reply.data)

        SocketUtils.addRestartMethod(SocketClientTest.getMethod('restartOrders'))
        server.send('{"code":"60003","data":{"order.prefix":"B","api.url":"http://127.0.0.1/api"}}')
        // The restart runs on the client's side asynchronously, so the test polls for up to about
        // 5 seconds.
        for (int i = 0; i < 100 && restarts.get() == 0; i++) { sleep(50) }
        assertEquals(1, restarts.get())
        assertEquals('B', PropertyUtils.getDefault('order.prefix'))
        // api.url appears in ApiConfig as url, so a push also reloads ApiConfig.
        assertEquals('http://127.0.0.1/api', ApiConfig.config.url)

        // A half message, a pause, then the rest: the client has to keep the bytes until the
        // object is complete.
        server.client.outputStream.with { it.write('{"code":'.bytes); it.flush() } // one message in two segments
        sleep(200)
        server.send('"60004"}')
        assertEquals('60001', next().code)

        server.send('{"code":"69999"}{"code":"60004"}') // two messages in one segment
        assertEquals('60001', next().code)
        String unknown = 'Socket信息解析失败 - {"code":"69999"}'
        for (int i = 0; i < 100 && !appender.list*.formattedMessage.contains(unknown); i++) { sleep(50) }
        assertTrue(appender.list*.formattedMessage.contains(unknown))
        SocketUtils.send('{"code":"70001"}')
        assertEquals('70001', next().code)

        server.disconnect()
        // After the drop the client connects again and logs in with the same number.
        assertEquals(['60001', '007'], next().with { [it.code, it.no] })
    }
}
