/*
 * Writes log lines through one SLF4J logger, optionally prefixed with the current session's user
 * and tenant ids. Every error overload funnels into the four-argument logError, supplying an empty
 * code or blank controller and action where needed. A static block decides once, at class load,
 * whether this is a development deployment, and only stdOut reads that flag. isLogUserInfo is a
 * shared switch read on each call.
 */
package com.smart.common.util

import com.smart.common.exception.ServiceException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogUtil {
    protected static Logger log = LoggerFactory.getLogger(LogUtil)
    private static boolean isDev = false
	static {
		try {
			String env = PropertyUtils.getDefault("deploy.env")
			// Only the exact value dev turns console output on; a missing property or a read
			// failure leaves it off.
			if('dev'.equals(env)){
                 isDev = true
			}
		} catch (Exception e) {
			// 读取失败时按非开发环境处理
		}
	}
    /**
     * Public and mutable; while false, getUserInfo returns an empty prefix without touching the
     * session.
     */
    public static Boolean isLogUserInfo = false
    /**
     * 输出提示日志
     * @param str	提示日志内容
     */
    public static void logInfo(String str){
        log.info(getUserInfo() + str)
    }
    
    /**
     * 输出错误日志
     * @param str 错误信息描述
     * @param params 参数map
     * @param msg 异常信息
     */
    public static void logError(String code, String str, Map params, String msg) {
        // Example: code 8001, str Error, blank controller and action, and msg x give 'Error', then
        // a tab line 'Controller: , Action: , Code: 8001', then a tab line 'Exception: x'.
        StringBuffer buffer = new StringBuffer()
        buffer.append(str).append("\n\t")
        // Without params the controller and action part is left out and the code follows directly
        // after the tab.
        if(params != null) {
            buffer.append("Controller: ")
                .append(params.get("controller"))
                .append(", ")
                .append("Action: ")
                .append(params.get("action"))
                .append(", ")
        }
        
        buffer.append("Code: ").append(code)
            .append("\n").append("\tException: ")
            .append(msg).append("\n")

        log.error(getUserInfo() + buffer.toString())
    }
    /**
     * 输出Error类型的日志
     * @param str 错误信息描述
     * @param params 参数map
     * @param msg 异常信息
     */
    public static void logError(String str, Map params, String msg) {
        logError("", str, params, msg)
    }
    /**
     * 输出错误日志
     * @param se  	服务器错误异常
     * @param params	错误参数
     */
    public static void logError(ServiceException se, Map params) {
        logError(se.getCode(), se.getMsg(), params, se.getMessage())
    }
    /**
     * 输出异常信息
     * @param e 异常信息
     * @param params 错误参数
     */
    public static void logError(Exception e, Map params) {
        logError("", "Exception", params, e.getMessage())
    }
    /**
     * 输出异常信息
     * @param str 异常信息
     */
    public static void logError(String str) {
        // Blank controller and action keep the base layout; this form always uses code 8001.
        Map params = new HashMap()
        params.put("controller", "")
        params.put("action", "")
        
        LogUtil.logError("8001", "Error", params, str)
    }
    
    /**
     * 输出异常信息
     * @param code 错误码
     * @param msg 异常信息
     */
    public static void logError(String code, String msg) {
        Map params = new HashMap()
        params.put("controller", "")
        params.put("action", "")
        
        LogUtil.logError(code, "Error", params, msg)
    }
    
    public static void logError(String code, String error, String msg) {
        Map params = new HashMap()
        params.put("controller", "")
        params.put("action", "")
        
        LogUtil.logError(code, error, params, msg)
    }
    /**
     * 输出日志
     * @param msg
     */
    public static void logDebug(String msg){
        log.debug(getUserInfo() + msg)
    }
    /**
     * 输出带模块名的调试信息
     * @param moduleName
     * @param format
     * @param args
     */
    public static void logDebug(String moduleName, String format, Object... args) {
        // The guard skips building the prefixed string when debug is off; format takes
        // String.format placeholders such as %s, and moduleName must not be null.
        if(log.isDebugEnabled()) {
            log.debug(getUserInfo() + (moduleName.isEmpty() ? '' : "[${moduleName}]") + String.format(format, args))
        }
    }
    /**
     * 获取用户信息
     * @return
     */
    private static String getUserInfo() {
        if(!isLogUserInfo) {  //默认不输出用户信息
            return ''
        }
        // Any failure while reading the session is logged at debug and becomes an empty prefix, so
        // the log call still goes ahead.
        try {
            Map map = CacheUtils.getFromSession(Common.getSessionId())
            String userId = '', tenantId = ''
            
            if(map != null) {
                if(map.containsKey(SessionConstants.KEY_USER_ID)) {
                    userId = map.get(SessionConstants.KEY_USER_ID)
                }
                
                if(map.containsKey(SessionConstants.KEY_TENANT_ID)) {
                    tenantId = map.get(SessionConstants.KEY_TENANT_ID)
                }
            }
    
            StringBuffer sb = new StringBuffer()
            
            // With both ids set the prefix reads 'UID:u1 - TID:t1 - '; an empty id is skipped, and
            // a null value stored under a key makes isEmpty throw, which the catch turns into an
            // empty prefix.
            if(!userId.isEmpty()) {
                sb.append("UID:${userId} - ")
            }
            
            if(!tenantId.isEmpty()) {
                sb.append("TID:${tenantId} - ")
            }
            return sb.toString()
        }catch(Exception e) {
            log.debug("读取当前登录的用户信息发生异常！" + e.getMessage())
            return ''
        }

    }
    /**
     * 外部编码时输出信息
     * @param message
     * @return void
     */
     public static void stdOut(String message) {
        if(isDev) {
            System.out.println(message)
        }
    }
    
    public static void logWarn(String msg){
        // Unlike the other methods, warnings carry no user prefix.
        log.warn(msg)
    }
    
}
