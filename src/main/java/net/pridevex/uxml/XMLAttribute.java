package net.pridevex.uxml;

/**
 * A name="value" attribute of an element; the value is "" until set.
 */
public class XMLAttribute
{
    private final String name;
    private String value = "";

    public XMLAttribute(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
