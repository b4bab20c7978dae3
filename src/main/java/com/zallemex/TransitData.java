/*
 * Mutable bean for one aspect record between a transit planet and a natal planet. Three of its
 * fields come as a text and Number pair: Aspect with AspectInt, NatalPlanet with NatalPlanetInt,
 * and TransitPlanet with TransitPlanetInt. It also holds Declination, Description, Quote and a
 * __type tag. Each field has an unchecked getter and setter, and nothing keeps a text field and
 * its Int partner consistent, so callers must update both.
 */
package com.zallemex;

public class TransitData {
    private String Aspect;

    /**
     * Stored as Number, so reading it as an int needs intValue(), which truncates, e.g. 2.9 gives
     * 2.
     */
    private Number AspectInt;

    private Number Declination;

    private String Description;

    private String NatalPlanet;

    private Number NatalPlanetInt;

    private String Quote;

    private String TransitPlanet;

    private Number TransitPlanetInt;

    private String __type;

    /**
     * Field names begin with capitals while the accessors use the usual camel case, so code that
     * maps by field name must use the capitalised spelling.
     */
    public String getAspect() {
        return Aspect;
    }

    public void setAspect(String Aspect) {
        this.Aspect = Aspect;
    }

    public Number getAspectInt() {
        return AspectInt;
    }

    public void setAspectInt(Number AspectInt) {
        this.AspectInt = AspectInt;
    }

    public Number getDeclination() {
        return Declination;
    }

    public void setDeclination(Number Declination) {
        this.Declination = Declination;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getNatalPlanet() {
        return NatalPlanet;
    }

    public void setNatalPlanet(String NatalPlanet) {
        this.NatalPlanet = NatalPlanet;
    }

    public Number getNatalPlanetInt() {
        return NatalPlanetInt;
    }

    public void setNatalPlanetInt(Number NatalPlanetInt) {
        this.NatalPlanetInt = NatalPlanetInt;
    }

    public String getQuote() {
        return Quote;
    }

    public void setQuote(String Quote) {
        this.Quote = Quote;
    }

    public String getTransitPlanet() {
        return TransitPlanet;
    }

    public void setTransitPlanet(String TransitPlanet) {
        this.TransitPlanet = TransitPlanet;
    }

    public Number getTransitPlanetInt() {
        return TransitPlanetInt;
    }

    public void setTransitPlanetInt(Number TransitPlanetInt) {
        this.TransitPlanetInt = TransitPlanetInt;
    }

    public String get__type() {
        return __type;
    }

    public void set__type(String __type) {
        this.__type = __type;
    }
}
