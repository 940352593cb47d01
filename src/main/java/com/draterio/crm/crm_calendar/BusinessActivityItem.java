/*
 * Plain holder of an activity's number fields, description, start and end dates, and notes, all as
 * strings.
 */
package com.draterio.crm.crm_calendar;

public class BusinessActivityItem {
    public String activityNo;
    public String description;
    public String activityNo_number;
    public String startDate;
    public String endDate;
    public String notes;
}
