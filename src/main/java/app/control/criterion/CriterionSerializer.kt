package app.control.criterion

import app.rule.ConfigException
import app.rule.ControlMap
import app.rule.JsonSerializer

/**
 * Abstract serializer for a [Criterion].
 */
abstract class CriterionSerializer<C : Criterion>(criterionType: CriterionType) : JsonSerializer<C>(criterionType) {

    /** Helper function to deserialize a list of criteria */
    fun deserializeList(obj: l.b.d, key: String): ArrayList<Criterion> {
        // Elements are parsed in array order, so stored order is kept; one failing element aborts
        // the whole list.
        val criteria = ArrayList<Criterion>()
        val array = obj.f(key)
        for (i in 0 until array.e()) {
            val criterionObj = array.c(i)
            val criterion = Criterion.parse(criterionObj, context)
            criteria.add(criterion)
        }
        return criteria
    }

    fun serializeList(obj: l.b.d, key: String, criteria: List<Criterion>) {
        // Each criterion is written through its own toJson, in list order.
        val builder = l.b.b()
        for (criterion in criteria) {
            builder.n(criterion.toJson())
        }
        obj.B(key, builder)
    }

    companion object {
        fun serialize(criterion: Criterion): l.b.d {
            @Suppress("UNCHECKED_CAST")
            val serializer = criterion.criterionType.createCodec() as CriterionSerializer<Criterion>
            return serializer.serialize(criterion)
        }

        fun deserialize(obj: l.b.d, context: ControlMap?): Criterion {
            try {
                val criterion = serializerOf(CriterionType::class.java, obj)
                        .createCodec()
                        .deserialize(obj, context)
                return criterion
            } catch (e: l.b.c) {
                throw ConfigException(e);
            }
        }
    }
}
