/*
 * Converts actions to and from JSON by delegating to the serializer linked to each action's type.
 * On read, the type is parsed from the object first, then that type's serializer builds the
 * action, and any JSON error is rethrown as a ConfigException.
 */
package app.control.action

import app.rule.ConfigException
import app.rule.ControlMap
import app.rule.JsonSerializer

/**
 * Abstract serializer for a [Action].
 */
abstract class ActionSerializer<C : Action>(actionType: ActionType) : JsonSerializer<C>(actionType) {

    companion object {
        fun serialize(action: Action): org.json.JSONObject {
            // The cast lets any action be passed to its own type's serializer, so each action type
            // must be linked to a serializer for its own class.
            @Suppress("UNCHECKED_CAST")
            val serializer = action.actionType.serializer as ActionSerializer<Action>
            return serializer.serialize(action)
        }

        fun deserialize(obj: org.json.JSONObject, context: ControlMap): Action {
            try {
                val codec = parseType(ActionType::class.java, obj)
                val action = codec.serializer.deserialize(obj, context)
                return action
            } catch (e: org.json.JSONException) {
                throw ConfigException(e)
            }
        }
    }
}
