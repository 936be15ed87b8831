/*
 * Keys of the values the host application keeps in a user's session.
 */
package com.smart.common.util

class SessionConstants {
    public static final String KEY_USER_ID = "userId"
    public static final String KEY_TENANT_ID = "tenantId"
    public static final String KEY_USER_NAME = "userName"
}
