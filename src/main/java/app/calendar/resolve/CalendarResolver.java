/*
 * Turns a calendar id into a label by looking up the calendar's display name in the source.
 */
package app.calendar.resolve;

import app.calendar.CalendarMetaInfo;
import app.calendar.CalendarSource;

public final class CalendarResolver implements StringResolver {

	private final CalendarSource calendarSource;

	/**
	 * @param calendarSource the calendar source to fetch calendars from
	 */
	public CalendarResolver(CalendarSource calendarSource) {
		this.calendarSource = calendarSource;
	}

	@Override
	public String resolve(String id) {
		CalendarMetaInfo info = calendarSource.findCalendar(id);
		// A missing calendar and a missing name are treated alike, both falling back to the
		// bracketed id.
		String label = info != null ? info.getDisplayName() : null;
		if (label == null)
			label = DefaultResolver.Companion.instance().resolve(id);
		return label;
	}
}
