/*
 * Holds one XML element: its name, its text value, its child elements and its attributes, each
 * kept in insertion order. Lookups search only direct children, and findPath walks down several
 * levels along a dotted path, optionally creating missing elements.
 */
package net.pridevex.uxml;

import java.util.ArrayList;
import java.util.List;

public class XMLElement
{
    String name;
    String value;
    List<XMLElement> elements;
    List<XMLAttribute> attributes;
    public long fileoffs;

    public XMLElement(String name, String value)
    {
        this.name = name;
        this.value = value;
        this.elements = new ArrayList<>();
        this.attributes = new ArrayList<>();
    }

    public XMLElement(String name)
    {
        // The value defaults to an empty string, which XMLWriter treats as no text when it chooses
        // a self-closing tag.
        this(name, "");
    }

    public XMLElement()
    {
        this("");
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public List<XMLElement> getElements()
    {
        return elements;
    }

    public List<XMLAttribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Returns the value of the first attribute with that name, or null if there is none.
     */
    public String getAttribute(String atr)
    {
        List<XMLAttribute> e = this.getAttributes();
        for (XMLAttribute at : e)
        {
            if (at.getName().equals(atr))
            {
                return at.getValue();
            }
        }
        return null;
    }


    /**
     * Falls back to deflt when the attribute is missing or is not a valid number.
     */
    public double getDouble(String atr, double deflt)
    {
        String attribute = getAttribute(atr);
        if (attribute != null)
        {
            try
            {
                deflt = Double.parseDouble(attribute);
            } catch (NumberFormatException e)
            {
            }
        }
        return deflt;
    }


    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int size()
    {
        return elements.size();
    }

    public void add(XMLElement child)
    {
        elements.add(child);
    }

    public void add(XMLAttribute atr)
    {
        attributes.add(atr);
    }

    public void remove(XMLElement child)
    {
        elements.remove(child);
    }

    public void remove(XMLAttribute atr)
    {
        attributes.remove(atr);
    }

    /**
     * Returns null both when no child has that name and when several do.
     */
    public XMLElement getElement(String name)
    {
        List<XMLElement> l = this.getElements(name);
        return (l.size() != 1) ? null : (XMLElement) l.get(0);
    }

    public List<XMLElement> getElements(String name)
    {
        List<XMLElement> v = new ArrayList<>();
        for (XMLElement el : elements)
        {
            if (el.name.equals(name))
            {
                v.add(el);
            }
        }
        return v;
    }

    /**
     * Splits the path at dots and descends one level per part, taking the first child with that
     * name; "a.b" finds child a, then its child b. With create set, missing levels are added as
     * new empty elements; otherwise null is returned at the first missing one. An empty path
     * returns null.
     */
    public XMLElement findPath(String path, boolean create)
    {
        XMLElement pp = this;
        XMLElement el = null;
        while (path.length() != 0)
        {
            String comp = path;
            int pos = path.indexOf('.');
            // A dot at position 0 is not a separator, so ".a" is looked up as one name.
            if (pos > 0)
            {
                comp = path.substring(0, pos);
                path = path.substring(pos + 1, path.length());
            }
            else
                path = "";
            List<XMLElement> v = pp.getElements(comp);
            if (v.size() == 0)
            {
                if (!create)
                    return null;
                el = new XMLElement(comp);
                pp.add(el);
            }
            else
                el = (XMLElement) v.get(0);
            pp = el;
        }
        return el;
    }

    public boolean isTag(String tag)
    {
        return this.name.equals(tag);
    }

    public XMLElement findPath(String path)
    {
        return findPath(path, false);
    }

    @Override
    public String toString()
    {
        return "" + "XMLElement: " + this.getName() + "; " + elements.size() + " elements, " + attributes.size() + " attributes";
    }

}
