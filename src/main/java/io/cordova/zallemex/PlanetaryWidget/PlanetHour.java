package io.cordova.zallemex.PlanetaryWidget;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of "PlanetHours". Start and End are UTC times as yyyy-MM-dd'T'HH:mm:ss.
 */
public class PlanetHour {
    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Start")
    @Expose
    private String start;

    @SerializedName("End")
    @Expose
    private String end;

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
