/*
 * Gson model of a planetary-hours response. Each @SerializedName maps a capitalized JSON key onto
 * a camel-case field. Every field carries @Expose, so each one is read and written whether or not
 * Gson is set to require that annotation. Keys missing from the JSON leave their fields null. The
 * PlanetHours array holds the same PlanetHour type that the list factory parses from shared
 * preferences.
 */
package io.cordova.zallemex.PlanetaryWidget;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlanetaryResponse {
    @SerializedName("Day")
    @Expose
    private String day;

    @SerializedName("Night")
    @Expose
    private String night;

    @SerializedName("HourRulerIndex")
    @Expose
    private Integer hourRulerIndex;

    @SerializedName("Date")
    @Expose
    private String date;

    @SerializedName("DayRuler")
    @Expose
    private String dayRuler;

    @SerializedName("HourRuler")
    @Expose
    private String hourRuler;

    @SerializedName("Sunrise")
    @Expose
    private String sunrise;

    @SerializedName("Sunset")
    @Expose
    private String sunset;

    @SerializedName("Moonrise")
    @Expose
    private String moonrise;

    @SerializedName("Moonset")
    @Expose
    private String moonset;

    @SerializedName("HourRulerBegin")
    @Expose
    private String hourRulerBegin;

    @SerializedName("HourRulerEnd")
    @Expose
    private String hourRulerEnd;

    @SerializedName("PlanetHours")
    @Expose
    private List<PlanetHour> planetHours;

    public List<PlanetHour> getPlanetHours() {
        return planetHours;
    }

    public String getDay() {
        return day;
    }

    public String getNight() {
        return night;
    }

    public Integer getHourRulerIndex() {
        return hourRulerIndex;
    }

    public String getDate() {
        return date;
    }

    public String getDayRuler() {
        return dayRuler;
    }

    public String getHourRuler() {
        return hourRuler;
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public String getMoonrise() {
        return moonrise;
    }

    public String getMoonset() {
        return moonset;
    }

    public String getHourRulerBegin() {
        return hourRulerBegin;
    }

    public String getHourRulerEnd() {
        return hourRulerEnd;
    }

    public void setPlanetHours(List<PlanetHour> planetHours) {
        this.planetHours = planetHours;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setNight(String night) {
        this.night = night;
    }

    public void setHourRulerIndex(Integer hourRulerIndex) {
        this.hourRulerIndex = hourRulerIndex;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDayRuler(String dayRuler) {
        this.dayRuler = dayRuler;
    }

    public void setHourRuler(String hourRuler) {
        this.hourRuler = hourRuler;
    }

    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(String sunset) {
        this.sunset = sunset;
    }

    public void setMoonrise(String moonrise) {
        this.moonrise = moonrise;
    }

    public void setMoonset(String moonset) {
        this.moonset = moonset;
    }

    public void setHourRulerBegin(String hourRulerBegin) {
        this.hourRulerBegin = hourRulerBegin;
    }

    public void setHourRulerEnd(String hourRulerEnd) {
        this.hourRulerEnd = hourRulerEnd;
    }
}
