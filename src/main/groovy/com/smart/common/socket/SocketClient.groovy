/*
 * Keeps a long-lived TCP connection to an admin endpoint and exchanges JSON objects over it, with
 * nothing separating one object from the next. The constructor connects. start() runs run() on a
 * new thread, and run() first creates a BeatThread, whose constructor sends the 60001 login before
 * its 60-second heartbeat of 60000 messages starts. read() cuts incoming bytes into whole objects
 * using messageEnd() over a shared pending buffer, and parser() dispatches each object by its
 * code. When the read loop ends for any reason, the socket is closed and SocketUtils.reLaunch() is
 * called.
 */
package com.smart.common.socket

import com.smart.common.Constants
import com.smart.common.util.CacheUtils
import com.smart.common.util.Common
import com.smart.common.util.PropertyUtils

import grails.util.Holders

import java.lang.reflect.Method

import net.sf.json.JSONArray
import net.sf.json.JSONObject

import org.apache.commons.lang.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SocketClient implements Runnable {
    private static Logger log = LoggerFactory.getLogger(SocketClient.class)
    private Socket client
    private InputStream is
    private PrintWriter out

    /**
     * isGoon is the stop flag that stop() clears. isClosed starts true and turns false only after
     * the constructor connects, so both loops and send() do nothing for a client that never
     * connected or was closed.
     */
    private boolean isGoon = true
    private boolean isClosed = true

    /**
     * Each method is invoked with a null receiver and no arguments, so only static parameterless
     * methods can run here.
     */
    private List<Method> restartMethods = new ArrayList<>()

    /** 已读入、尚未取走的字节（一条完整消息之后的部分） */
    private List pending = new ArrayList()

    private String no

    SocketClient() throws IOException {
        this('001')
    }

    SocketClient(String no) throws IOException {
        this.no = no
        String ip = PropertyUtils.getDefault('admin.socket.ip')
        String port = PropertyUtils.getDefault('admin.socket.port')

        if (StringUtils.isEmpty(ip))
            ip = '127.0.0.1'

        if (StringUtils.isEmpty(port))
            port = '61249'

        client = new Socket(ip, Integer.valueOf(port))
        is = client.getInputStream()
        out = new PrintWriter(client.getOutputStream())
        isClosed = false
    }

    @Override
    void run() {
        // Creating BeatThread sends the login here, before the first read, so the login precedes
        // any reply this loop handles.
        new BeatThread().start()
        String line = null
        try {
            try {
                while (isGoon && !isClosed && client.isConnected() && !client.isClosed() && !client.isInputShutdown()) {
                    line = read()
                    log.debug('Socket通讯 - ' + line)
                    // A blank message only causes a one-second pause. read() throws at end of
                    // stream, which leaves the loop through the catch below.
                    if (StringUtils.isNotEmpty(line.trim()))
                        parser(line.trim())
                    else
                        Thread.sleep(1000)
                }
            } catch (Exception e) {
                log.error('Socket读取出错 - ' + e.getMessage())
            }
        } finally {
            try {
                close()
            } catch (IOException e) {
                log.error('Socket关闭出错 - ' + e.getMessage())
            } finally {
                // Runs in a finally block so the relaunch happens even when close() throws.
                try {
                    SocketUtils.reLaunch()
                } catch (Exception e) {
                    e.printStackTrace()
                }
            }
        }
    }

    private void login() {
        Map map = new HashMap()
        map.put("code", "60001")
        map.put('name', Constants.PACKAGE_NAME)
        map.put('version', Holders.getGrailsApplication().getMetadata().get("info.app.version").toString())
        map.put('no', no)
        map.put('onlineCount', String.valueOf(Common.getOnlineCount()))
        map.put('loginCount', String.valueOf(Common.getLoginCount()))
        map.put('validLoginCount', String.valueOf(Common.getValidLoginCount()))
        map.put('loginUsers', JSONArray.fromObject(this.getLoginUserList()).toString())
        try {
            map.put('ip', InetAddress.getLocalHost().getHostAddress())
        } catch (UnknownHostException e) {
            map.put('ip', '1.1.1.1')
        }
        try {
            String env = PropertyUtils.getDefault('deploy.env')
            map.put('env', env != null ? env : 'unknown')
        } catch (IOException e) {
            e.printStackTrace()
        }
        String loginJson = JSONObject.fromObject(map).toString()
        send(loginJson)
    }

    /**
     * Code 60002 replies with all default properties, 60003 replaces them with the data object and
     * reloads, and 60004 logs in again. Other codes are logged. Exceptions are logged and
     * swallowed, so one bad message never ends the read loop.
     */
    private void parser(String json) {
        try {
            JSONObject jObj = JSONObject.fromObject(json)
            String code = jObj.getString("code")
            if (StringUtils.isEmpty(code)) log.info('Socket信息解析失败 - ' + json)
            else if ('60002'.equals(code)) {
                Map map = new HashMap()
                map.put("code", "60002")
                map.put("data", PropertyUtils.getDefault())
                send(JSONObject.fromObject(map).toString())
            }
            else if ('60003'.equals(code)) {
                JSONObject data = jObj.getJSONObject('data')
                if (data != null && !data.isEmpty()) {
                    // Converting to a LinkedHashMap keeps the key order of the pushed object.
                    PropertyUtils.putDefault((LinkedHashMap<String, String>)JSONObject.toBean(data, LinkedHashMap.class))
                    this.restartProperties()
                    log.info('Socket推送配置刷新完成')
                }
            }
            else if ('60004'.equals(code)) login()
            else log.error('Socket信息解析失败 - ' + json)
        } catch (Exception e) {
            e.printStackTrace()
            log.error('Socket信息解析出错 - ' + json + ' - ' + e.getMessage())
        }
    }

    /**
     * Each step has its own try block, so a failing step still lets later steps and every
     * registered restart method run.
     */
    private void restartProperties() throws IOException {
        try {
            Constants.reloadProperties()
        }catch (Exception e) {
            log.error('Constants.reloadProperties() - ' + e.getMessage())
        }
        try {
            ApiConfig.loadProperties()
        }catch (Exception e) {
            log.error('ApiConfig.loadProperties() - ' + e.getMessage())
        }
        try {
            CacheUtils.flush()
        }catch (Exception e) {
            log.error('CacheUtils.flush() - ' + e.getMessage())
        }
        for (Method method : this.restartMethods) {
            try {
                method.invoke(null)
            } catch (Exception e) {
                log.error("重启方法 " + method.getName() + " 出错 - " + e.getMessage())
            }
        }
    }

    /**
     * Reads 1024-byte chunks into pending until it holds a complete object. If the buffer holds
     * the bytes of {"a":1}{"b", messageEnd returns 7, those seven bytes become the result, and {"b
     * stays pending for the next call. A message already pending is returned without reading.
     */
    private String read() throws IOException {
        byte[] readByte = new byte[1024]
        int len = 0
        int end = -1
        List buffer = pending
        // 持续读取，直到缓冲中有一条完整的JSON消息
        while ((end = messageEnd(buffer)) < 0 && (len = is.read(readByte)) > 0)
            for(int index = 0; index < len; index++)
                buffer.add(readByte[index])
        // len stays 0 when a complete message was already buffered, so -1 here means the stream
        // ended before one arrived.
        if (len == -1)
            throw new IOException("Socket数据读取异常，Socket可能已断开")

        // 取走这条消息，其后的字节留给下次读取
        byte[] b = new byte[end]
        for(int index = 0; index < end; index++)
            b[index] = (byte)buffer.get(index)
        buffer.subList(0, end).clear()
        // Decodes with the platform default charset.
        return new String(b)
    }

    /**
     * 缓冲中第一条完整JSON消息的结束位置（不含），还没有完整消息时为-1
     */
    private static int messageEnd(List buffer) {
        // Counts brace depth outside strings. Inside a string, a backslash skips the next byte so
        // an escaped quote does not end it. For {"x":"}"} the quoted brace is ignored and the
        // result is 9. Multibyte UTF-8 bytes are negative here and never match these ASCII
        // characters.
        int depth = 0
        boolean inString = false
        for (int index = 0; index < buffer.size(); index++) {
            int c = (byte) buffer.get(index)
            if (inString) {
                if (c == ('\\' as char)) index++
                else if (c == ('"' as char)) inString = false
            } else if (c == ('"' as char)) inString = true
            else if (c == ('{' as char)) depth++
            else if (c == ('}' as char) && --depth == 0) return index + 1
        }
        return -1
    }

    /**
     * Synchronized because the read thread and the heartbeat thread both send. PrintWriter does
     * not throw IOException, so true only means the text was handed to the writer.
     */
    synchronized boolean send(String s) {
        if (StringUtils.isEmpty(s))
            return false
        if (isGoon && !isClosed && client.isConnected() && !client.isClosed()&& !client.isOutputShutdown() && out != null) {
            out.print(s)
            out.flush()
            return true
        }else
            return false
    }

    void start() {
        new Thread(this).start()
    }

    void stop() {
        this.isGoon = false
    }

    /**
     * The stop flag is cleared first so the heartbeat loop exits at its next check. Closing the
     * socket also unblocks a read pending in run().
     */
    void close() throws IOException {
        this.stop()
        if (is != null)
            is.close()
        if (out != null)
            out.close()
        if (client != null)
            client.close()

        this.isClosed = true
        log.info('Socket已断开')
    }

    boolean isGoon() {
        return isGoon
    }

    boolean isClosed() {
        return isClosed
    }

    void addRestartMethod(Method method) {
        this.restartMethods.add(method)
    }

    List<Method> getRestartMethods() {
        return restartMethods
    }

    private List<Map<String, String>> getLoginUserList() {
        return new ArrayList()
    }

    /**
     * Inner class, so it shares the outer client, its flags and its send().
     */
    class BeatThread implements Runnable {
        // 心跳周期，毫秒
        long beatInterval = 1000 * 60

        BeatThread() {
            login()
        }

        @Override
        void run() {
            log.info('Socket心跳开始')
            Map map = null
            // The sleep comes before each beat, so the first heartbeat goes out about 60 seconds
            // after login. A close during the sleep is noticed only after one more send attempt,
            // which send() refuses.
            while (isGoon && !isClosed && !client.isClosed()) {
                try {
                    Thread.sleep(beatInterval)
                } catch (InterruptedException e) {
                    e.printStackTrace()
                }
                map = new HashMap()
                map.put("code", "60000")
                map.put('onlineCount', String.valueOf(Common.getOnlineCount()))
                map.put('loginCount', String.valueOf(Common.getLoginCount()))
                map.put('validLoginCount', String.valueOf(Common.getValidLoginCount()))
                map.put('loginUsers', JSONArray.fromObject(getLoginUserList()).toString())
                send(JSONObject.fromObject(map).toString())
            }
            log.info('Socket心跳停止')
        }

        void start() {
            new Thread(this).start()
        }
    }
}
