/*
 * Stand-in for the admin server that SocketClient talks to: the real one commands other machines
 * and is not rebuilt here. It listens on 127.0.0.1, takes one client at a time, prints each
 * message it receives and sends each line given on its standard input to the connected client.
 * Start: mvn -q compile exec:java -Dexec.mainClass=admin.AdminServer -Dexec.args=61249
 */
package admin

import java.util.concurrent.LinkedBlockingQueue

class AdminServer {
    final ServerSocket serverSocket
    /** 收到的消息 */
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>()
    private volatile Socket client

    AdminServer(int port) {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName('127.0.0.1'))
    }

    /**
     * 在后台线程中依次接受客户端，并打印收到的消息
     */
    AdminServer start() {
        Thread.startDaemon('admin-server') {
            while (!serverSocket.closed) {
                client = serverSocket.accept()
                println "client connected: ${client.remoteSocketAddress}"
                try {
                    byte[] buffer = new byte[65536]
                    int len
                    while ((len = client.inputStream.read(buffer)) > 0) {
                        String message = new String(buffer, 0, len, 'UTF-8')
                        println "received: ${message}"
                        received.add(message)
                    }
                } catch (IOException e) {
                    println "client lost: ${e.message}"
                } finally {
                    client.close()
                }
            }
        }
        return this
    }

    /**
     * 发送一行到当前客户端
     */
    void send(String line) {
        if (client == null || client.closed) {
            println 'no client connected'
            return
        }
        client.outputStream.write((line + '\n').getBytes('UTF-8'))
        client.outputStream.flush()
    }

    /**
     * 断开当前客户端
     */
    void disconnect() {
        client?.close()
    }

    static void main(String[] args) {
        AdminServer server = new AdminServer(args ? Integer.parseInt(args[0]) : 61249).start()
        println "admin server stand-in listening on 127.0.0.1:${server.serverSocket.localPort}"
        System.in.eachLine('UTF-8') { String line ->
            if (line.trim()) {
                server.send(line.trim())
            }
        }
    }
}
