/*
 * Base service class that takes a Hibernate SessionFactory and a Spring MessageSource through
 * setters, and gives subclasses the session bound to the current context.
 */
package com.smart.common.service.impl

import com.smart.common.service.BaseService

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.springframework.context.MessageSource

/**
 * Description: Service层基类
 * 通用方法
 *
 */
class BaseServiceImpl implements BaseService {

    private SessionFactory sessionFactory
    private MessageSource messageSource
    void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory
    }

    void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource
    }

    protected Session getSession(){
        // Needs the factory set and a current-session context active; throws a
        // NullPointerException if no factory was injected.
        return sessionFactory.getCurrentSession()
    }

    
}
