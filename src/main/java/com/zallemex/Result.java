/*
 * Pairs a Double value with either a month name or a week number, depending on the constructor
 * used. compareTo orders by value only and throws NullPointerException when either value is null.
 */
package com.zallemex;

import java.util.Date;

public class Result implements Comparable<Result> {
    private String month;
    private int week;
    private Double value;
    private Date date;

    public Result(String month, Double value) {
        this.month = month;
        this.value = value;
    }

    public Result(int week, Double value) {
        this.week = week;
        this.value = value;
    }

    public String getMonth() {
        return month;
    }

    public int getWeek() {
        return week;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public int compareTo(Result result) {
        return value.compareTo(result.getValue());
    }
}
