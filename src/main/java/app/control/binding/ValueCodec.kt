package app.control.binding

/**
 * Values of variable bindings: numbers are held as Double, other values as they are. A number
 * memento holds the bits of the double in hex, as DoubleValueAdapter writes them.
 */
object ValueCodec {
    fun encode(value: Any): Any = if (value is Number) value.toDouble() else value

    fun decode(memento: String): Any = DoubleValueAdapter.converter.parse(memento)
}
