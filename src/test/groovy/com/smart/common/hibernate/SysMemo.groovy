package com.smart.common.hibernate

import com.smart.common.annotation.TenantFilter

import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

/** A host application's domain class: a platform (Sys…) table with tenant, audit and soft-delete fields. */
@grails.persistence.Entity
@javax.persistence.Entity
@Table(name = 's_memo')
@TenantFilter(column = 'tenant_id')
class SysMemo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id
    String text
    Boolean isDeleted
    String createBy
    Date createAt
    String lastUpdateBy
    Date lastUpdateAt
    BigInteger tenantId
}
