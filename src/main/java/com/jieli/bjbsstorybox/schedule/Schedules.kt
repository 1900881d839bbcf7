/*
 * Holds a list of ScheduleBean entries as one data object.
 */
package com.jieli.bjbsstorybox.schedule

data class Schedules(
        var data: List<ScheduleBean>
)
