package app.control.criterion

import app.rule.RuleContext
import java.util.Calendar

/**
 * Criterion to test if all sub-criteria apply.
 * A day-of-week sub-criterion does not fail the test on its own; its result
 * is combined with a time range sub-criterion, if any.
 */
class AndCriterion : Criterion {

    // the sub-criteria that must all apply.
    val criteria: List<Criterion>

    constructor(criteria: List<Criterion>) : super(CriterionType.AND) {
        this.criteria = criteria
    }

    /**
     * Each sub-criterion is copied, whereas the public constructor keeps the given list as is.
     */
    private constructor(other: AndCriterion) : super(other) {
        this.criteria = ArrayList(
                other.criteria.map { it.copy() }
        )
    }

    private fun findFirstMatchingCriterion(): DayOfWeekCriterion? {
        // return the first instance of DayOfWeekCriterion.
        for (criterion in criteria) {
            if (criterion is DayOfWeekCriterion)
                return criterion
        }
        return null
    }

    private fun findSecondaryCriterion(): TimeRangeCriterion? {
        // return the first instance of TimeRangeCriterion.
        for (criterion in criteria) {
            if (criterion is TimeRangeCriterion)
                return criterion
        }
        return null
    }

    /**
     * Return whether the context's time lies between the range's start time and the end of that day.
     */
    private fun isWithinTimeWindow(criterion: TimeRangeCriterion, context: RuleContext): Boolean {
        val ts = Calendar.getInstance()
        ts.time = context.calendar.time
        val cal = Calendar.getInstance()
        cal.time = context.calendar.time
        cal[Calendar.HOUR_OF_DAY] = criterion.startHour
        cal[Calendar.MINUTE] = criterion.startMinute
        cal[Calendar.SECOND] = 0

        val calEnd = Calendar.getInstance()
        calEnd.time = context.calendar.time
        calEnd[Calendar.HOUR_OF_DAY] = 23
        calEnd[Calendar.MINUTE] = 59
        calEnd[Calendar.SECOND] = 59

        return ts.after(cal) && ts.before(calEnd)
    }

    override fun matches(context: RuleContext): Boolean {

        // Every sub-criterion except day-of-week must match, and the first one that fails returns
        // false. A failing day-of-week is left to the check below.
        for (criterion in criteria) {
            // a DayOfWeekCriterion that does not match is evaluated below
            if (!criterion.matches(context) && criterion.criterionType != CriterionType.DAY_OF_WEEK) {
                return false
            }
        }

        // the day of week criterion decides, unless combined with a time range
        // whose window the context's time is outside of; then the ISO day of week decides
        val dayOfWeekCriterion = findFirstMatchingCriterion()
        val timeRangeCriterion = findSecondaryCriterion()
        // With no day-of-week sub-criterion, passing the loop is enough to match.
        val dayOfWeekMatches = dayOfWeekCriterion?.matches(context) ?: true

        if (dayOfWeekCriterion != null && timeRangeCriterion != null) {
            // The ISO fallback applies only when the time range reports isEmptyRange and the
            // context time lies outside start..end of day.
            if (timeRangeCriterion.isEmptyRange) {
                if (!isWithinTimeWindow(timeRangeCriterion, context)) {
                    // match on the ISO day of week
                    return dayOfWeekCriterion.matchesIsoDayOfWeek(context)
                }
            }
        }

        return dayOfWeekMatches
    }


    override fun copy(): AndCriterion {
        return AndCriterion(this)
    }

    override fun toString(): String {
        return "And{" + criteria + "}"
    }
}
