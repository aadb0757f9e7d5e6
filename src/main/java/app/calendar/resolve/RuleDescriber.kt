/*
 * Turns scheduler rules, criteria and actions into readable sentences built from Android string
 * resources. describeRule, describeCriterion, describeAction and describeActions are the public
 * entry points. Each one dispatches on a type tag to a private describer, and the AND and OR
 * describers call back into describeCriterion for nested trees. Control names come from a map of
 * the profile's controls built once at construction. Slider values can be passed through the
 * slider's write expression before display. The class keeps one mutable calendar and reuses it for
 * every time and weekday format, so one instance should not be used from several threads at once.
 */
package app.calendar.resolve

import com.dalrovia.aycontrol.scheduler.R
import android.content.Context
import android.content.res.Resources
import android.text.format.DateUtils
import app.control.list.ControlItem
import app.control.list.ControlListBuilder
import app.profile.model.ActionList
import app.profile.model.Profile
import app.control.util.AddressCollectors
import app.rule.CriterionRule
import app.rule.Rule
import app.rule.RuleType
import app.control.action.Action
import app.control.action.ActionType
import app.control.action.ClearTimestampAction
import app.control.action.ControlAction
import app.control.action.NotifyAction
import app.control.action.PushBlindsAction
import app.control.action.PushButtonAction
import app.control.action.SaveTimestampAction
import app.control.action.SetProfileVariableAction
import app.control.action.SetSliderAction
import app.control.action.SetSwitchAction
import app.control.action.WaitAction
import app.control.criterion.AndCriterion
import app.control.criterion.CalendarCriterion
import app.control.criterion.ComparisonOperator
import app.control.criterion.ControlCriterion
import app.control.criterion.Criterion
import app.control.criterion.CriterionType
import app.control.criterion.DateRangeCriterion
import app.control.criterion.DayOfMonth
import app.control.criterion.DayOfWeek
import app.control.criterion.DayOfWeekCriterion
import app.control.criterion.OrCriterion
import app.control.criterion.ProfileVariableCriterion
import app.control.criterion.SliderValueCriterion
import app.control.criterion.SunAzimuthCriterion
import app.control.criterion.SunElevationCriterion
import app.control.criterion.SunriseSunsetCriterion
import app.control.criterion.SwitchIsCriterion
import app.control.criterion.TimeCriterion
import app.control.criterion.TimeElapsedCriterion
import app.control.criterion.TimeRangeCriterion
import app.control.criterion.ValueDisplayValueCriterion
import app.profile.AppSettings
import app.profile.variable.ProfileVariableReference
import app.profile.variable.VariableType
import com.dalrovia.droidcontrol.config.control.SliderConfig
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.util.MediaButtonDescriber
import com.dalrovia.util.StringUtil
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.EnumSet
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Holds the profile, the name resolvers and the derived lookup tables for one describing session.
 * All state is fixed at construction except the shared calendar.
 */
class RuleDescriber(
    private val context: Context,
    private val profile: Profile,
    private var profileVariableNameProvider: StringResolver,
    private val variableNameResolver: StringResolver?,
    realm: Realm?
) {
    private val resources: Resources = context.resources
    /**
     * Maps each control id to its list item, so describers can look up a control's config and
     * display name. If two controls share an id, associateBy keeps the later one.
     */
    private val controlConfigs: Map<String, ControlItem> = ControlListBuilder(profile).listControls()
        .associateBy { it.controlConfig.id }
    /**
     * Scratch calendar that time and weekday formatting mutate in place. Only the fields each
     * formatter needs are set; the rest keep whatever they held before.
     */
    private val calendar: GregorianCalendar = GregorianCalendar()
    /**
     * Built on first use with the device's time format, so times follow the user's 12- or 24-hour
     * preference.
     */
    private val timeFormat: DateFormat by lazy { android.text.format.DateFormat.getTimeFormat(context) }
    /**
     * Weekday names use the app's cached language setting when one is set, and the default locale
     * otherwise. The setting is read once, when this lazy value is first used.
     */
    private val dayOfWeekFormat: DateFormat by lazy {
        val language = AppSettings.CACHED.language
        val locale = if (language == null) Locale.getDefault() else Locale(language)
        SimpleDateFormat("EEEE", locale)
    }
    /**
     * Evaluates a slider's write expression; it gets the realm given to the constructor, which may
     * be null.
     */
    private val expressionEvaluator = SliderExpressionEvaluator(realm)
    private val controlNamer = MediaButtonDescriber(context)

    // Criterion descriptions

    private fun describeDaysOfWeek(criterion: DayOfWeekCriterion): String {
        // The pattern is picked by how many days are selected, not by how many names are listed.
        val daysOfWeek = criterion.daysOfWeek
        val daysOfWeekCount = daysOfWeek.size
        // With more than four days, the days left out are listed
        val daysToList = if (daysOfWeekCount > 4) EnumSet.complementOf(daysOfWeek) else daysOfWeek

        val dayNames = formatDayNames(daysToList)
        // The array must have an entry for every count from 0 to 7, or the index lookup below
        // throws.
        val patterns = context.resources.getStringArray(R.array.criterion_description_day_of_week)
        val pattern = patterns[daysOfWeekCount]
        return String.format(pattern, *dayNames)
    }

    private fun describeDateRange(criterion: DateRangeCriterion): String {
        val fromDate = criterion.fromInclusive
        val toDate = criterion.toExclusive
        val fromString = formatDate(fromDate)
        val toString = formatDate(toDate)
        // A start on or after the end means the range runs across the new year. Example: 1 Dec to
        // 1 Feb gets the next-year note; equal dates do too.
        val warningString =
            if (fromDate >= toDate) resources.getString(R.string.criterion_date_range_next_year).toString() else ""
        return resources.getString(R.string.criterion_date_range, fromString, toString, warningString)
    }

    /**
     * Joins the children left to right with the "and" format, so [A, B, C] becomes and(and(A, B),
     * C). A single child is returned without any connective.
     */
    private fun describeAllOf(criterion: AndCriterion): String {
        val criteria = criterion.criteria
        val count = criteria.size
        if (count == 0) return resources.getString(R.string.criterion_and_empty).toString()
        var description = describeCriterion(criteria[0])
        if (count == 1) return description
        // If the current description leads with an or, add parenthesis
        if (criteria[0] is OrCriterion) {
            description = "(" + description + ")"
        }
        for (next in criteria.subList(1, criteria.size)) {
            var subDescription = describeCriterion(next)
            // If the next sub-clause describes an or itself, add parenthesis
            if (next is OrCriterion) {
                subDescription = "(" + subDescription + ")"
            }
            // Now add the 'and' clause
            description = resources.getString(R.string.criterion_and_format, description, subDescription)
        }
        return description
    }

    /**
     * Same left fold as describeAllOf, but with the "or" format. Children are not parenthesised
     * here, whether they are AND or OR criteria.
     */
    private fun describeAnyOf(criterion: OrCriterion): String {
        val criteria = criterion.criteria
        val count = criteria.size
        if (count == 0) return resources.getString(R.string.criterion_or_empty)
        var description = describeCriterion(criteria[0])
        if (count == 1) return description
        for (next in criteria.subList(1, criteria.size)) {
            val subDescription = describeCriterion(next)
            description = resources.getString(R.string.criterion_or_format, description, subDescription)
        }
        return description
    }

    private fun describeBooleanVariable(criterion: ProfileVariableCriterion): String {
        // Only boolean variables are described; any other type gets a generic placeholder text.
        // That check is what makes the Boolean cast below succeed.
        if (criterion.subject.type != VariableType.BOOLEAN) {
            return resources.getString(R.string.profile_variable_future_version)
        }
        val expectedValue = criterion.value as Boolean
        val variableName = resolveVariableName(criterion.subject)
        val format = if (expectedValue) R.string.criterion_variable_true else R.string.criterion_variable_false
        return resources.getString(format, variableName)
    }

    private fun describeDuration(criterion: TimeElapsedCriterion): String {
        val variableName = resolveVariableName(criterion.subject)
        // Integer division drops partial seconds. Example: 90500 ms becomes 90, and the Int form
        // of 90 picks the plural variant.
        val totalSeconds = criterion.durationMillis / 1000
        return resources.getQuantityString(
            R.plurals.seconds_since_timestamp,
            totalSeconds.toInt(), totalSeconds,
            variableName
        )
    }

    private fun describeValueCriterion(criterion: ValueDisplayValueCriterion): String {
        val controlId = criterion.controlId
        val controlName = controlLabel(controlId, translateControlValue(criterion))
        return when (criterion.mode) {
            ValueDisplayValueCriterion.ValueDisplayMode.COMPARISON_OPERATOR -> {
                val threshold = criterion.threshold
                // The comparison mode needs a non-null operator, or the !! throws a
                // NullPointerException.
                val comparisonId = exactSunEventStringId(criterion.operator!!)
                resources.getString(comparisonId, controlName, threshold)
            }
            ValueDisplayValueCriterion.ValueDisplayMode.MAPPING_INDEX -> {
                // getValue throws if the control id is missing from the profile. The cast throws
                // if the control is not a value display.
                val controlItem = controlConfigs.getValue(controlId)
                val config = controlItem.controlConfig as ValueDisplayConfig
                // Describe the selected value instead
                val selectedText = config.displayTexts[criterion.mappingIndex]
                val textLabel = selectedText.label.localized
                resources.getString(R.string.criterion_value_display_text, controlName, textLabel)
            }
        }
    }

    private fun describeSliderCriterion(criterion: SliderValueCriterion): String {
        val controlId = criterion.controlId
        val displayedThreshold = criterion.threshold

        val actionValue = translateControlValue(criterion)
        val controlName = controlLabel(controlId, actionValue)
        var thresholdValue = displayedThreshold
        // Finds the criterion's control by scanning the map's values. The cast throws if that
        // control is not a slider.
        for (item in controlConfigs.values) {
            if (item.controlConfig.id == controlId) {
                val config = item.controlConfig as SliderConfig
                val writeEntry = findWriteEntry(config.sliderSequence)
                // Only when the slider's sequence has a write action with an expression is the
                // stored threshold converted to the value actually written. Otherwise the raw
                // threshold is shown.
                if (writeEntry != null && writeEntry.value != null) {
                    thresholdValue = evaluateSliderValue(displayedThreshold, writeEntry)
                }
                break
            }
        }
        // The percentage always comes from the raw threshold, not the evaluated one. Example:
        // 0.375 times 100 is 37.5, which roundToLong rounds to 38.
        val percentage = (displayedThreshold * 100).roundToLong().toInt()

        // Slider criteria use the slider comparison strings, with three arguments: name, value and
        // percentage.
        val comparisonId = sunEventStringId(criterion.operator)
        return resources.getString(comparisonId,
            controlName, thresholdValue, percentage)
    }

    private fun describeAzimuth(criterion: SunAzimuthCriterion): String {
        // In range mode both azimuths are shown; otherwise only azimuthFrom is used.
        return if (criterion.isCheckRange) {
            resources.getString(R.string.criterion_sun_azimuth_range,
                criterion.azimuthFrom, criterion.azimuthTo)
        } else {
            resources.getString(R.string.criterion_sun_azimuth, criterion.azimuthFrom)
        }
    }

    private fun describeElevation(criterion: SunElevationCriterion): String {
        // Each elevation is paired with its own morning or evening marker, because the same
        // elevation occurs before and after noon.
        return if (criterion.checkRange) {
            resources.getString(R.string.criterion_sun_elevation_range,
                criterion.elevationFrom,
                describeDayPart(criterion.anteMeridiemFrom),
                criterion.elevationTo,
                describeDayPart(criterion.anteMeridiemTo))
        } else {
            resources.getString(R.string.criterion_sun_elevation,
                criterion.elevationFrom,
                describeDayPart(criterion.anteMeridiemFrom))
        }
    }

    private fun describeSunEvent(criterion: SunriseSunsetCriterion): String {
        val isSunrise = criterion.isSunrise
        val offset = criterion.offsetMinutes
        // A zero offset gets a fixed "exactly at" text with no numbers.
        if (offset == 0) {
            return if (isSunrise) resources.getString(R.string.criterion_sunrise_exactly) else
                resources.getString(R.string.criterion_sunset_exactly)
        }
        // The sign is handled by choosing before or after; hours and minutes come from the
        // absolute offset. Example: -90 gives 1 hour 30 minutes before.
        val hours = abs(offset) / 60
        val minutes = abs(offset) % 60
        if (isSunrise) {
            return if (offset < 0) {
                // Offsets under an hour use a plural minutes text instead of the hours-and-minutes
                // form. Example: -45 gives 45 minutes before.
                if (hours == 0) {
                    resources.getQuantityString(R.plurals.minutes_before_sunrise, minutes, minutes)
                } else {
                    resources.getString(R.string.criterion_before_sunrise, hours, minutes)
                }
            } else {
                if (hours == 0) {
                    resources.getQuantityString(R.plurals.minutes_after_sunrise, minutes, minutes)
                } else {
                    resources.getString(R.string.criterion_after_sunrise, hours, minutes)
                }
            }
        } else {
            return if (offset < 0) {
                if (hours == 0) {
                    resources.getQuantityString(R.plurals.minutes_before_sunset, minutes, minutes)
                } else {
                    resources.getString(R.string.criterion_before_sunset, hours, minutes)
                }
            } else {
                if (hours == 0) {
                    resources.getQuantityString(R.plurals.minutes_after_sunset, minutes, minutes)
                } else {
                    resources.getString(R.string.criterion_after_sunset, hours, minutes)
                }
            }
        }
    }

    private fun describeControlState(criterion: SwitchIsCriterion): String {
        val controlId = criterion.controlId
        val controlText = translateControlValue(criterion)
        val controlName = controlLabel(controlId, controlText)
        val stateId = if (criterion.expected) R.string.criterion_switch_on else R.string.criterion_switch_off
        return resources.getString(stateId, controlName)
    }

    private fun describeTimeOfDay(criterion: TimeCriterion): String {
        // Only the hour and minute are set on the shared calendar. The formatted text uses just
        // those fields.
        calendar[Calendar.HOUR_OF_DAY] = criterion.hour
        calendar[Calendar.MINUTE] = criterion.minute
        val localTime = timeFormat.format(calendar.time)
        return resources.getString(R.string.criterion_time, localTime)
    }

    private fun describeTimeRange(criterion: TimeRangeCriterion): String {
        // The start and end times are formatted one after the other on the same calendar. Each
        // must be formatted before the calendar's fields are overwritten.
        calendar[Calendar.HOUR_OF_DAY] = criterion.startHour
        calendar[Calendar.MINUTE] = criterion.startMinute
        val startTimeText = timeFormat.format(calendar.time)
        calendar[Calendar.HOUR_OF_DAY] = criterion.endHour
        calendar[Calendar.MINUTE] = criterion.endMinute
        val endTimeText = timeFormat.format(calendar.time)

        // When the criterion reports an empty range, a note is added that the end falls on the
        // next day.
        val warningString = if (criterion.isEmptyRange) {
            resources.getString(R.string.criterion_time_range_next_day).toString()
        } else {
            ""
        }
        return resources.getString(R.string.criterion_time_range, startTimeText, endTimeText, warningString)
    }

    private fun describeCalendar(criterion: CalendarCriterion): String {
        // The calendar name comes from the optional resolver. With no resolver, null is passed to
        // the format.
        return resources.getString(R.string.criterion_calendar, resolveCalendarName(criterion.calendarId))
    }

    // Action descriptions

    private fun blindsActionStringId(event: PushBlindsAction.BlindsEvent): Int {
        // Maps each blinds event to its action text. The when is exhaustive, so a new event value
        // will not compile until it is mapped here.
        return when (event) {
            PushBlindsAction.BlindsEvent.UP -> R.string.action_blinds_open
            PushBlindsAction.BlindsEvent.DOWN -> R.string.action_blinds_close
            PushBlindsAction.BlindsEvent.UP_LONG -> R.string.action_blinds_to_middle
            PushBlindsAction.BlindsEvent.DOWN_LONG -> R.string.action_blinds_toggle_middle
        }
    }

    private fun describeSetSwitch(action: SetSwitchAction): String {
        val controlName = controlLabel(action.controlId, translateActionValue(action))
        val stringId = if (action.switchValue) R.string.action_switch_on else R.string.action_switch_off
        return resources.getString(stringId, controlName)
    }

    private fun describeSetSlider(action: SetSliderAction): String {
        val controlName = controlLabel(action.controlId, translateActionValue(action))
        val sliderValue = action.value
        // getValue and the cast both throw if the action's control is missing or is not a slider.
        val config = controlConfigs.getValue(action.controlId)
            .controlConfig as SliderConfig
        val writeEntry = findWriteEntry(config.sliderSequence)
        // As with slider criteria, the write expression converts the stored value when present.
        // The percentage still comes from the raw action value.
        val computedSliderValue = if (writeEntry == null || writeEntry.value == null) {
            sliderValue
        } else {
            evaluateSliderValue(sliderValue, writeEntry)
        }
        return resources.getString(
            R.string.action_set_slider, controlName, computedSliderValue,
            (action.value * 100).roundToLong().toInt()
        )
    }

    private fun describePushButton(action: PushButtonAction): String {
        // Any button action type other than BUTTON_PRESSED is described as a release.
        val actionName = if (action.buttonActionType == PushButtonAction.ButtonActionType.BUTTON_PRESSED) {
            resources.getString(R.string.press)
        } else {
            resources.getString(R.string.release)
        }
        val buttonName = controlLabel(action.controlId, translateActionValue(action))
        return resources.getString(R.string.action_push_button, actionName, buttonName)
    }

    private fun describePushBlinds(action: PushBlindsAction): String {
        val blindsName = controlLabel(action.controlId, translateActionValue(action))
        val blindsAction = action.event
        return resources.getString(blindsActionStringId(blindsAction), blindsName)
    }

    /**
     * Uses the largest unit that divides the delay exactly. Example: 120000 gives 2 minutes, 5000
     * gives 5 seconds and 1500 stays 1500 milliseconds. A delay of 0 counts as minutes.
     */
    private fun describeWait(action: WaitAction): String {
        val formattedDelay: String
        var delay = action.delayMillis
        if (delay % 60000 == 0) {
            delay /= 60000
            // Only the quantity is passed here, so the plural text supplies the unit word. The
            // number itself is passed to the outer action format.
            formattedDelay = resources.getQuantityString(R.plurals.minutes, delay)
        } else if (delay % 1000 == 0) {
            delay /= 1000
            formattedDelay = resources.getQuantityString(R.plurals.seconds, delay)
        } else {
            formattedDelay = resources.getQuantityString(R.plurals.milliseconds, delay)
        }
        return resources.getString(R.string.action_wait, delay, formattedDelay)
    }

    private fun describeNotification(action: NotifyAction): String {
        val message = action.message
        // Addresses are kept in recipient order, nulls included, and joined with ", ".
        val recipientAddresses = ArrayList<String?>(action.recipients.size)
        for (recipient in action.recipients) {
            recipientAddresses.add(recipient.address)
        }
        val addressString = StringUtil.join(recipientAddresses, ", ")
        return resources.getString(R.string.action_notification, message, addressString)
    }

    private fun describeSetProfileVariable(action: SetProfileVariableAction): String {
        // Mirrors describeBooleanVariable: non-boolean variables get the placeholder, so the
        // Boolean cast below only runs for boolean references.
        if (action.profileVariableReference.type != VariableType.BOOLEAN) {
            return resources.getString(R.string.profile_variable_future_version)
        }
        val newValue = action.value as Boolean
        val variableName = resolveVariableName(action.profileVariableReference)
        val format = if (newValue) R.string.action_variable_true else R.string.action_variable_false
        return resources.getString(format, variableName)
    }

    private fun describeSaveTimestamp(action: SaveTimestampAction): String {
        val variableName = resolveVariableName(action.profileVariableReference)
        return resources.getString(R.string.action_save_timestamp, variableName)
    }

    private fun describeClearTimestamp(action: ClearTimestampAction): String {
        val variableName = resolveVariableName(action.profileVariableReference)
        return resources.getString(R.string.action_clear_timestamp, variableName)
    }

    private fun describeActionRule(rule: CriterionRule): String {
        // A criterion rule must carry a criterion, or the !! throws.
        val criterionDescription: String = describeCriterion(rule.criterion!!)
        val actionDescription = describeActions(rule.actions)
        return resources.getString(R.string.rule_description, criterionDescription, actionDescription)
    }

    private fun describeDayPart(anteMeridiem: Boolean): String {
        return resources.getString(if (anteMeridiem) R.string.morning else R.string.evening)
    }

    /**
     * Maps each operator to the slider comparison string; describeSliderCriterion uses it.
     */
    private fun sunEventStringId(operator: ComparisonOperator): Int {
        return when (operator) {
            ComparisonOperator.EQUAL_TO -> R.string.criterion_slider_equal
            ComparisonOperator.NOT_EQUAL_TO -> R.string.criterion_slider_not_equal
            ComparisonOperator.GREATER_OR_EQUAL -> R.string.criterion_slider_greater_or_equal
            ComparisonOperator.LESS_OR_EQUAL -> R.string.criterion_slider_less_or_equal
            ComparisonOperator.GREATER_THAN -> R.string.criterion_slider_greater
            ComparisonOperator.LESS_THAN -> R.string.criterion_slider_less
        }
    }

    /**
     * Maps each operator to the value display comparison string; describeValueCriterion uses it.
     */
    private fun exactSunEventStringId(operator: ComparisonOperator): Int {
        return when (operator) {
            ComparisonOperator.EQUAL_TO -> R.string.criterion_value_display_equal
            ComparisonOperator.NOT_EQUAL_TO -> R.string.criterion_value_display_not_equal
            ComparisonOperator.GREATER_OR_EQUAL -> R.string.criterion_value_display_greater_or_equal
            ComparisonOperator.LESS_OR_EQUAL -> R.string.criterion_value_display_less_or_equal
            ComparisonOperator.GREATER_THAN -> R.string.criterion_value_display_greater
            ComparisonOperator.LESS_THAN -> R.string.criterion_value_display_less
        }
    }

    // Helper functions

    private fun formatDate(date: DayOfMonth): String {
        // The fixed year 2000 is a leap year, so 29 February can be built. FORMAT_NO_YEAR keeps
        // the year out of the text. GregorianCalendar reads its month argument as zero-based, so
        // date.month is used in that form.
        val fromDate = GregorianCalendar(2000, date.month, date.day, 0, 0).timeInMillis
        return DateUtils.formatDateTime(context, fromDate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR)
    }

    private fun formatDayName(day: DayOfWeek): String {
        // Moves the shared calendar to the requested weekday within its current week, then formats
        // only the day name.
        calendar[Calendar.DAY_OF_WEEK] = day.calendarDay
        return dayOfWeekFormat.format(calendar.time)
    }

    private fun formatDayNames(daysOfWeek: EnumSet<DayOfWeek>): Array<String?> {
        // The returned array is spread as format arguments, in the set's iteration order.
        val list = ArrayList<String?>(daysOfWeek.size)
        for (day in daysOfWeek.iterator()) {
            list.add(formatDayName(day))
        }
        return list.toTypedArray()
    }

    private fun resolveVariableName(reference: ProfileVariableReference): String? {
        return profileVariableNameProvider.resolve(reference.id)
    }

    /**
     * The evaluator may return a Long or a Double; a Long is widened. Any other result type makes
     * the cast throw.
     */
    private fun evaluateSliderValue(value: Double, writeEntry: ActionList.WriteAction): Double {
        val actualSliderValue = expressionEvaluator
            .evaluate(writeEntry.value, value)
        return if (actualSliderValue is Long) {
            actualSliderValue
                .toDouble()
        } else {
            actualSliderValue as Double
        }
    }

    /**
     * Returns the first write action in sequence order, or null when there is none.
     */
    private fun findWriteEntry(sliderSequence: ActionList): ActionList.WriteAction? {
        val existingWriteActions = ArrayList<ActionList.WriteAction>()
        for (entry in sliderSequence) {
            if (entry is ActionList.WriteAction) {
                existingWriteActions.add(entry)
            }
        }
        return existingWriteActions.firstOrNull()
    }

    /**
     * Returns null for an id not in the profile's control list. Otherwise returns the control's
     * display name, with any non-empty context label in parentheses. Example: "Lamp (Kitchen)".
     */
    private fun controlLabel(controlId: String, text: String?): String? {
        val controlConfig = controlConfigs[controlId]
        return if (controlConfig != null) {
            val controlName = controlNamer.format(controlConfig.controlConfig)
            val contextString = if (!text.isNullOrEmpty()) " ($text)" else ""
            controlName + contextString
        } else {
            null
        }
    }

    private fun translateControlValue(criterion: ControlCriterion): String? {
        return translateText(criterion.context)
    }

    private fun translateActionValue(action: ControlAction): String? {
        return translateText(action.context)
    }

    /**
     * A null context yields null, which controlLabel treats as no extra label.
     */
    private fun translateText(context: String?): String? {
        return context?.let { AddressCollectors.findLabel(profile, it) }
    }

    private fun resolveCalendarName(calendarId: String): String? {
        return variableNameResolver?.resolve(calendarId)
    }

    // Public description methods

    fun describeActions(actions: List<Action?>): String? {
        val actionCount = actions.size
        if (actionCount == 0) return resources.getString(R.string.actions_empty)
        // describeAction returns null for a null entry, so the list text can contain null parts.
        var actionList: String? = describeAction(actions[0])
        if (actionCount == 1) return actionList
        for (action in actions.subList(1, actions.size)) {
            val actionText = describeAction(action)
            actionList = resources.getString(R.string.actions_and, actionList, actionText)
        }
        return actionList
    }

    fun describeCriterion(criterion: Criterion): String {
        // Dispatches on the type tag. Each tag must match the object's class, or the cast throws
        // ClassCastException. The when is exhaustive, so a new CriterionType needs a branch here.
        return when (criterion.criterionType) {
            CriterionType.AND -> describeAllOf(criterion as AndCriterion)
            CriterionType.OR -> describeAnyOf(criterion as OrCriterion)
            CriterionType.TIME_ELAPSED -> describeDuration(criterion as TimeElapsedCriterion)
            CriterionType.DATE_RANGE -> describeDateRange(criterion as DateRangeCriterion)
            CriterionType.DAY_OF_WEEK -> describeDaysOfWeek(criterion as DayOfWeekCriterion)
            CriterionType.TIME_RANGE -> describeTimeRange(criterion as TimeRangeCriterion)
            CriterionType.VALUE_DISPLAY_VALUE -> describeValueCriterion(criterion as ValueDisplayValueCriterion)
            CriterionType.TIME -> describeTimeOfDay(criterion as TimeCriterion)
            CriterionType.SWITCH_IS -> describeControlState(criterion as SwitchIsCriterion)
            CriterionType.SLIDER_VALUE -> describeSliderCriterion(criterion as SliderValueCriterion)
            CriterionType.SUNRISE_SUNSET -> describeSunEvent((criterion as SunriseSunsetCriterion))
            CriterionType.SUN_AZIMUTH -> describeAzimuth((criterion as SunAzimuthCriterion))
            CriterionType.SUN_ELEVATION -> describeElevation((criterion as SunElevationCriterion))
            CriterionType.PROFILE_VARIABLE -> describeBooleanVariable(criterion as ProfileVariableCriterion)
            CriterionType.CALENDAR -> describeCalendar((criterion as CalendarCriterion))
        }
    }

    fun describeRule(rule: Rule): String {
        // CRITERION is the only rule type handled, and the cast relies on the tag matching the
        // class.
        return when (rule.type) {
            RuleType.CRITERION -> describeActionRule((rule as CriterionRule))
        }
    }

    fun describeAction(action: Action?): String? {
        // A null action gives null without reaching any describer. Otherwise the action type tag
        // selects the describer and its cast.
        return when (action?.actionType) {
            ActionType.SET_SWITCH -> describeSetSwitch(action as SetSwitchAction)
            ActionType.SET_SLIDER -> describeSetSlider(action as SetSliderAction)
            ActionType.PUSH_BUTTON -> describePushButton(action as PushButtonAction)
            ActionType.PUSH_BLINDS -> describePushBlinds(action as PushBlindsAction)
            ActionType.WAIT -> describeWait(action as WaitAction)
            ActionType.NOTIFICATION -> describeNotification(action as NotifyAction)
            ActionType.SET_PROFILE_VARIABLE -> describeSetProfileVariable(action as SetProfileVariableAction)
            ActionType.SAVE_TIMESTAMP -> describeSaveTimestamp(action as SaveTimestampAction)
            ActionType.CLEAR_TIMESTAMP -> describeClearTimestamp(action as ClearTimestampAction)
            null -> null
        }
    }
}
