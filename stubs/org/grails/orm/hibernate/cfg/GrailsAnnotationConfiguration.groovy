/*
 * Stand-in for Grails' GORM for Hibernate GrailsAnnotationConfiguration, which no registry here
 * serves for Hibernate 4.3: a plain Hibernate Configuration, which is all the interceptor needs.
 */
package org.grails.orm.hibernate.cfg

import org.hibernate.cfg.Configuration

class GrailsAnnotationConfiguration extends Configuration {
}
