/*
 * Stand-in for Grails' grails.converters.JSON (the converters plugin), which no registry here
 * serves. It holds only what this library uses: `obj as JSON` (made to work by JSONExtension)
 * and toString(), which renders the object's properties as JSON text.
 */
package grails.converters

import groovy.json.JsonOutput

class JSON {
    private final Object target

    JSON(Object target) {
        this.target = target
    }

    @Override
    String toString() {
        return JsonOutput.toJson(target)
    }
}
