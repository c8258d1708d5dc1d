/*
 * Holds a parsed usage report as a list of per-day entries, each a date and a submission count. It
 * is a plain bean with setters and a no-argument constructor, the shape a JSON mapper needs to
 * fill it.
 */
package com.valdara.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Daily invoice submission counts from the EFRIS server's usage endpoint, oldest day first:
 * {"daily":[{"date":"2026-12-01","count":3},...]}
 */
public class EfrisUsageReport {

    /**
     * Starts empty, so a report never given a daily list yields an empty list instead of null;
     * setDaily can still store null.
     */
    private List<DailyCount> daily = new ArrayList<>();

    public List<DailyCount> getDaily()           { return daily; }
    public void setDaily(List<DailyCount> daily) { this.daily = daily; }

    public static class DailyCount {
        private LocalDate date;
        private long count;

        public LocalDate getDate()               { return date; }
        public void setDate(LocalDate date)      { this.date = date; }
        public long getCount()                   { return count; }
        public void setCount(long count)         { this.count = count; }
    }
}
