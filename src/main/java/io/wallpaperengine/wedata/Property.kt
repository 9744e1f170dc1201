/*
 * Describes one configurable property (label text, type, current value, bounds, step, precision,
 * order, condition and options) and can be built empty or as a copy of another instance.
 */
package io.wallpaperengine.wedata

class Property {
    var text: String = ""
    var type: String = ""
    var value: Any? = null
    var valueLabel: String = ""
    var min: Any? = null
    var max: Any? = null
    var step: Float? = null
    var precision: Int? = null
    var order: Int? = null
    var condition: String? = ""
    var options: Array<Option>? = null

    constructor() {
    }

    /**
     * The copy takes value, min and max by reference, and options gets a new array holding the
     * same Option objects, so editing an Option through one Property also changes it in the other.
     */
    constructor(other: Property) : this() {
        this.text = other.text
        this.type = other.type
        this.value = other.value
        this.valueLabel = other.valueLabel
        this.min = other.min
        this.max = other.max
        this.step = other.step
        this.precision = other.precision
        this.order = other.order
        this.condition = other.condition

        if (other.options != null)
            this.options = other.options?.clone()
    }

    class Option {
        var value: Any? = null
        var label: String = ""
    }
}
