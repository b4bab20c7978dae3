/*
 * Mutable bean holding a __type string and two Number fields, degree and house. Each has an
 * unchecked getter and setter, and all start null.
 */
package com.zallemex;

public class Houses {
    private String __type;

    private Number degree;

    private Number house;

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

    public Number getHouse() {
        return house;
    }

    public void setHouse(Number house) {
        this.house = house;
    }
}
