package com.obtera.ds.tytan;

/**
 * One row of the history list, filled by HistoryFragment.createListItem from a History item.
 */
public class HistoryListItem {
    public int eventId;
    public int ackId;
    public String date;
    public String time;
    public String carName;
    public String text;
    /**
     * Stored as float, so a coordinate keeps only about seven significant digits.
     */
    public float latitude;
    public float longitude;
}
