/*
 * Keeps one shared socket client and server number in static fields. launch stores the number and
 * starts a background thread that keeps retrying until a client starts. reLaunch closes a running
 * client and launches again with the stored number. send and addRestartMethod forward to the
 * client only when it exists and is running.
 */
package com.smart.common.socket

import java.lang.reflect.Method

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Socket
 * 
 */
class SocketUtils {

	private static Logger log = LoggerFactory.getLogger(SocketUtils.class)
	private static SocketClient client
	private static String no
	
	/**
	 * 系统启动时使用默认编号（001）启动客户端并开始连接
	 */
	static void launch(){
		launch("001")
	}
	/**
	 * 系统启动时启动客户端并开始连接
	 * @param no 启动的服务器编号
	 */
	static void launch(String no){
		SocketUtils.no = no
		new LaunchThread().start()
	}
	
	/**
	 * 将现在连接的服务端关闭，关闭后重新进入连接流程
	 */
	static void reLaunch() throws Exception {
		//如果socket服务端为打开状态
		if(client != null && client.isGoon() && !client.isClosed()) {
			client.close()
		}
		launch no
	}
	
	/**
	 * 添加socket断开后重新执行的方法
	 * @param method 需要重新执行的方法
	 * @throws Exception
	 */
	static void addRestartMethod(Method method) throws Exception {
		if(client != null && client.isGoon() && !client.isClosed()) {
			client.addRestartMethod method
		} else {
			log.info "Socket未启动，无法添加重启方法"
		}
	}
	
	/**
	 * 发送字符串到当前连接的服务器
	 * @param s 需要发送的字符串
	 * @throws Exception
	 */
	static void send(String s) throws Exception {
		if(client != null && client.isGoon()) {
			client.send s
		} else {
			throw new Exception("Socket未启动")
		}
	}
	
	/**
	 * 连接线程，连接失败时每两分钟重试，直到连接成功
	 */
	static class LaunchThread implements Runnable {
	
		@Override
		void run() {
			log.info("Socket开始连接")
			boolean isRun = false
			// 重新连接时，新客户端接管原客户端的重启方法
			SocketClient last = client
			while(!isRun) {
				try {
					// The client is stored before start(), so a failed attempt leaves it set
					// briefly until the catch clears it.
					client = new SocketClient(no)
					last?.restartMethods?.each { client.addRestartMethod it }
					client.start()
					isRun = true
				} catch (IOException e) {
					client = null
					// The wait is 120000 ms, which the log shows as 120 seconds.
					long retryInterval = 1000 * 60 * 2
					log.info "Socket连接超时，${retryInterval / 1000}秒后重试"
					try {
						Thread.sleep(retryInterval)
					} catch (InterruptedException e1) {
						// An interrupt only ends the wait early, and the loop keeps retrying.
						e1.printStackTrace()
					}
				}
			}
			log.info("Socket连接成功")
		}
	
		void start(){
			new Thread(this).start()
		}
		
	}
	
	
}
