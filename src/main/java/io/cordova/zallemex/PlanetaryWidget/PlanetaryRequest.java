/*
 * Value object holding the parameters of one planetary-hours request: date parts, location, town,
 * time and time offset. Every field is private with no accessor here, and nothing changes a field
 * after construction.
 */
package io.cordova.zallemex.PlanetaryWidget;

public class PlanetaryRequest {
    private int day;
    private int month;
    private int year;
    /**
     * Boxed Doubles, so a missing coordinate can be passed as null.
     */
    private Double lat;
    private Double lng;
    private String town;
    private String time;
    private float timeoffset;
    private String fullDate;
    private String fullDateStr;

    public PlanetaryRequest(int day, int month, int year, Double lat, Double lng, String town,
                       String time, float timeoffset, String fullDate, String fullDateStr) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.lat = lat;
        this.lng = lng;
        this.town = town;
        this.time = time;
        this.timeoffset = timeoffset;
        this.fullDate = fullDate;
        this.fullDateStr = fullDateStr;
    }
}
