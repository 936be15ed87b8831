/*
 * Stand-in for the Groovy extension module of Grails' converters plugin, which no registry here
 * serves: it makes `obj as JSON` give a JSON converter and leaves every other `as` to Groovy.
 */
package grails.converters

import org.codehaus.groovy.runtime.DefaultGroovyMethods

class JSONExtension {
    static <T> T asType(Object self, Class<T> type) {
        return (type == JSON) ? (T) new JSON(self) : DefaultGroovyMethods.asType(self, type)
    }
}
