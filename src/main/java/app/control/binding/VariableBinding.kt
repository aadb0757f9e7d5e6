/*
 * Binds one variable expression to a value adapter whose value starts at 0.0 and may hold a
 * string, number or boolean. Strings are stored as they are and other values are encoded through
 * ValueCodec, while getResult turns the stored value back into a Result with numbers widened to
 * Double.
 */
package app.control.binding

import app.profile.model.ActionList
import calc.expr.Expr
import calc.expr.Result
import calc.expr.VariableExpr
import com.dalrovia.droidcontrol.proto.Realm

class VariableBinding(private val variable: VariableExpr, eventSequence: ActionList, private val expression: Expr) : ValueAdapter<Any>(variable, eventSequence, 0.0) {

    override fun setVariableValue(variable: VariableExpr, value: Any) {
        // Only the variable this binding was built for is accepted; any other one throws.
        if (this.variable != variable) throw IllegalArgumentException()
        if (value is String) setValue(value) else setValue(ValueCodec.encode(value))

    }

    override fun getResult(variable: VariableExpr): Result<*> {
        require(this.variable == variable)
        return when (value) {
            is String -> Result(value as String, isValid)
            is Double -> Result(value as Double, isValid)
            is Float -> Result((value as Float).toDouble(), isValid)
            is Number -> Result((value as Number).toDouble(), isValid)
            is Boolean -> Result(value as Boolean, isValid)
            else -> throw IllegalArgumentException("Generic value is neither String nor Double: $value")
        }
    }

    /**
     * A memento "s:abc" yields the string "abc"; "n:"-prefixed and unprefixed text are both
     * decoded by ValueCodec.
     */
    override fun parseMemento(memento: String): Any =
            if (memento.startsWith("s:")) memento.substring(2)
            else if (memento.startsWith("n:")) ValueCodec.decode(memento.substring(2))
            else ValueCodec.decode(memento)

    override fun readFromRealm(realm: Realm): Result<Any> = realm.getVariable(expression, null) as Result<Any>
}
