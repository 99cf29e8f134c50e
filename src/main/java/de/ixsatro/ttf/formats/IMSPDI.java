/*
 * Holds the element names of the MS Project Data Interchange XML format as string constants, so
 * code that reads or writes that format can name each tag through a field instead of repeating a
 * literal. Every field of an interface is implicitly public, static and final, so each entry is a
 * compile-time constant that any class can reference or inherit by implementing the interface. The
 * strings must match the format's spelling and capitalisation exactly, because XML element names
 * are case-sensitive.
 */
package de.ixsatro.ttf.formats;

/**
 * Constants related to the MS Project Data Interchange "xml" format (MSPDI).
 */
@SuppressWarnings("unused")
public interface IMSPDI {

  /*
   * <i>MSPDI</i> tag names.
   */

  String TAG_PROJECT = "Project";

  /**
   * Plural container element names; each wraps a list of the matching singular elements declared
   * nearby, such as Task inside Tasks.
   */
  String TAG_TASKS = "Tasks";
  String TAG_RESOURCES = "Resources";
  String TAG_ASSIGNMENTS = "Assignments";
  String TAG_CALENDARS = "Calendars";
  String TAG_ASSIGNMENT = "Assignment";

  /**
   * Element names for a single task, resource or calendar record.
   */
  String TAG_TASK = "Task";
  String TAG_RESOURCE = "Resource";
  String TAG_CALENDAR = "Calendar";

  /**
   * Common field elements found inside the records, such as identifiers, names, outline position,
   * dates and predecessor links.
   */
  String TAG_ID = "ID";
  String TAG_UID = "UID";
  String TAG_NAME = "Name";
  String TAG_TYPE = "Type";
  String TAG_IS_NULL = "IsNull";
  String TAG_OUTLINE_LEVEL = "OutlineLevel";
  String TAG_OUTLINE_NUMBER = "OutlineNumber";
  String TAG_START = "Start";
  String TAG_START_DATE = "StartDate";
  String TAG_FINISH = "Finish";
  String TAG_FINISH_DATE = "FinishDate";
  String TAG_MILESTONE = "Milestone";
  String TAG_SUMMARY = "Summary";
  String TAG_PREDECESSOR_LINK = "PredecessorLink";
  String TAG_PREDECESSOR_UID = "PredecessorUID";
  String TAG_LINK_LAG = "LinkLag";

  /**
   * Progress, duration and work elements, along with their format and unit fields.
   */
  String TAG_PERCENT_COMPLETE = "PercentComplete";
  String TAG_DURATION = "Duration";
  String TAG_DURATION_FORMAT = "DurationFormat";
  String TAG_WORK = "Work";
  String TAG_UNIT = "Unit";
  String TAG_CODE = "Code";

  String TAG_REMAINING_DURATION = "RemainingDuration";

  String TAG_VALUE = "Value";

  /**
   * Resource detail elements covering contact, grouping, cost and rate fields, plus the
   * availability window.
   */
  String TAG_EMAIL_ADDRESS = "EmailAddress";
  String TAG_WORKGROUP = "WorkGroup";
  String TAG_GROUP = "Group";
  String TAG_INITIALS = "Initials";
  String TAG_COST_PER_USE = "CostPerUse";
  String TAG_STANDARD_RATE = "StandardRate";
  String TAG_STANDARD_RATE_FORMAT = "StandardRateFormat";
  String TAG_OVERTIME_RATE = "OvertimeRate";
  String TAG_OVERTIME_RATE_FORMAT = "OvertimeRateFormat";
  String TAG_REGULAR_WORK = "RegularWork";
  String TAG_AVAILABLE_FROM = "AvailableFrom";
  String TAG_AVAILABLE_TO = "AvailableTo";

  /**
   * Elements that refer to other records by UID, plus the calendar week day and working time
   * structure.
   */
  String TAG_RESOURCE_UID = "ResourceUID";
  String TAG_CALENDAR_UID = "CalendarUID";
  String TAG_WEEK_DAYS = "WeekDays";
  String TAG_WEEK_DAY = "WeekDay";
  String TAG_DAY_TYPE = "DayType";
  String TAG_DAY_WORKING = "DayWorking";
  String TAG_WORKING_TIMES = "WorkingTimes";
  String TAG_WORKING_TIME = "WorkingTime";
  String TAG_FROM_TIME = "FromTime";
  String TAG_TO_TIME = "ToTime";
  String TAG_TASK_UID = "TaskUID";

  String TAG_NOTES = "Notes";
  String TAG_MANUAL = "Manual";
  String TAG_MANUAL_START = "ManualStart";
  String TAG_MANUAL_FINISH = "ManualFinish";
  String TAG_WBS = "WBS";
  String TAG_PRIORITY = "Priority";
  String TAG_EARLY_START = "EarlyStart";
  String TAG_EARLY_FINISH = "EarlyFinish";
  String TAG_MANUAL_DURATION = "ManualDuration";
  String TAG_CONSTRAINT_DATE = "ConstraintDate";
  String TAG_CONSTRAINT_TYPE = "ConstraintType";
  String TAG_LATE_START = "LateStart";
  String TAG_LATE_FINISH = "LateFinish";

  String TAG_BASE_CALENDAR_UID = "BaseCalendarUID";
  String TAG_CURRENCY_CODE = "CurrencyCode";
  String TAG_CURRENCY_SYMBOL = "CurrencySymbol";
  String TAG_IS_BASE_CALENDAR = "IsBaseCalendar";
  String TAG_IS_BASELINE_CALENDAR = "IsBaselineCalendar";

  /**
   * Availability period and rate table elements used in resource definitions.
   */
  String TAG_AVAILABILITY_PERIODS = "AvailabilityPeriods";
  String TAG_AVAILABILITY_PERIOD = "AvailabilityPeriod";
  String TAG_AVAILABLE_UNITS = "AvailableUnits";
  String TAG_RATES = "Rates";
  String TAG_RATES_FROM = "RatesFrom";
  String TAG_RATES_TO = "RatesTo";
  String TAG_RATE = "Rate";
  String TAG_RATE_TABLE = "RateTable";

  String TAG_WORK_WEEKS = "WorkWeeks";
  String TAG_WORK_WEEK = "WorkWeek";
  String TAG_TIME_PERIOD = "TimePeriod";
  String TAG_FROM_DATE = "FromDate";
  String TAG_TO_DATE = "ToDate";
  String TAG_TIMEPHASED_DATA = "TimephasedData";
  String TAG_STOP = "Stop";

  /**
   * Calendar exception container and entry elements.
   */
  String TAG_EXCEPTIONS = "Exceptions";
  String TAG_EXCEPTION = "Exception";
}
