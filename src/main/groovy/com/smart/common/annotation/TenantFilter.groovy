/*
 * Marks a domain class whose table is limited to and filled with the current tenant; column()
 * names the tenant column.
 */
package com.smart.common.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface TenantFilter {
    /** 租户字段的列名 */
    String column()
}
