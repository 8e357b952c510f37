package com.callazo.utility;

/**
 * A name and value pair, as sent in a form. Pairs with the same name and value are equal.
 */
public class Parameter {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Parameter)) return false;
        Parameter p = (Parameter) o;
        return name.equals(p.name) && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
