/*
 * The current request's session id, and counts of the sessions in the store that CacheUtils
 * reads: all of them, those with a user, and those with a user and a tenant.
 */
package com.smart.common.util

import org.springframework.web.context.request.RequestContextHolder

class Common {
    /**
     * 当前请求的会话ID，没有请求时抛出IllegalStateException
     */
    static String getSessionId() {
        return RequestContextHolder.currentRequestAttributes().sessionId
    }

    /** 在线会话数 */
    static int getOnlineCount() {
        return CacheUtils.getSessions().size()
    }

    /** 已登录会话数 */
    static int getLoginCount() {
        return CacheUtils.getSessions().count { it.get(SessionConstants.KEY_USER_ID) }
    }

    /** 已登录且有租户的会话数 */
    static int getValidLoginCount() {
        return CacheUtils.getSessions().count {
            it.get(SessionConstants.KEY_USER_ID) && it.get(SessionConstants.KEY_TENANT_ID)
        }
    }
}
