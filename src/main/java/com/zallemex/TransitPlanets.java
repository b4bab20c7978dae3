/*
 * Mutable bean with the same fields and accessors as Planets: a __type tag, Number position
 * fields, text fields such as sign, quote and tarotCard, and a retrograde flag. Every getter and
 * setter reads or writes its field directly with no checks. The two classes share no supertype, so
 * values must be copied field by field to convert between them.
 */
package com.zallemex;

public class TransitPlanets {

    /**
     * Strings and Numbers have no initializer and stay null until set.
     */
    private String __type;

    /**
     * Number may hold any subtype, so compare positions through doubleValue rather than equals,
     * because Integer 5 does not equal Double 5.0.
     */
    private Number degree;

    private String element;

    private Number house;

    private String houseDescription;

    private String planet;

    private String quote;

    private String quoteAuthor;

    private Number relativeDegree;

    /**
     * Primitive, so an unset flag reads as false.
     */
    private boolean retrograde;

    private String sign;

    private String signDescription;

    private String tarotCard;

    private Number transitHouse;

    public String get__type() {
        return __type;
    }

    public void set__type(String __type) {
        this.__type = __type;
    }

    public Number getDegree() {
        return degree;
    }

    public void setDegree(Number degree) {
        this.degree = degree;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public Number getHouse() {
        return house;
    }

    public void setHouse(Number house) {
        this.house = house;
    }

    public String getHouseDescription() {
        return houseDescription;
    }

    public void setHouseDescription(String houseDescription) {
        this.houseDescription = houseDescription;
    }

    public String getPlanet() {
        return planet;
    }

    public void setPlanet(String planet) {
        this.planet = planet;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getQuoteAuthor() {
        return quoteAuthor;
    }

    public void setQuoteAuthor(String quoteAuthor) {
        this.quoteAuthor = quoteAuthor;
    }

    public Number getRelativeDegree() {
        return relativeDegree;
    }

    public void setRelativeDegree(Number relativeDegree) {
        this.relativeDegree = relativeDegree;
    }

    /**
     * The boolean getter uses the get prefix, matching Planets.
     */
    public boolean getRetrograde() {
        return retrograde;
    }

    public void setRetrograde(boolean retrograde) {
        this.retrograde = retrograde;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSignDescription() {
        return signDescription;
    }

    public void setSignDescription(String signDescription) {
        this.signDescription = signDescription;
    }

    public String getTarotCard() {
        return tarotCard;
    }

    public void setTarotCard(String tarotCard) {
        this.tarotCard = tarotCard;
    }

    public Number getTransitHouse() {
        return transitHouse;
    }

    public void setTransitHouse(Number transitHouse) {
        this.transitHouse = transitHouse;
    }

}
