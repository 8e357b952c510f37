/*
 * Writes an XMLElement tree as indented XML text through a buffered writer. writeDocument resets
 * the indent, writes the XML declaration and the root, then flushes; writeElement recurses into
 * children, adding two spaces of indent per level.
 */
package net.pridevex.uxml;


import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class XMLWriter
{
    BufferedWriter stream;
    int indent;

    public XMLWriter(Writer os)
    {
        this.stream = new BufferedWriter(os);
        this.indent = 0;
    }

    /**
     * Escapes '<', '>', '&' and '"' as entities; apostrophes pass through unchanged, and attribute
     * values are written inside double quotes.
     */
    void writeString(String cp) throws IOException
    {
        for (int i = 0; i != cp.length(); i++)
        {
            char c = cp.charAt(i);
            switch (c)
            {
                case '<':
                    stream.write("&lt;");
                    break;
                case '>':
                    stream.write("&gt;");
                    break;
                case '&':
                    stream.write("&amp;");
                    break;
                case '"':
                    stream.write("&quot;");
                    break;
                default:
                    stream.write(c);
            }
        }
    }

    void doIndent() throws IOException
    {
        for (int i = 0; i != indent; i++)
            stream.write(' ');
    }

    public void writeElement(XMLElement el) throws IOException
    {
        doIndent();
        stream.write('<');
        writeString(el.name);

        List<XMLAttribute> en = el.getAttributes();
        for (XMLAttribute ap : en)
        {
            stream.write(' ');
            writeString(ap.getName());
            stream.write('=');
            stream.write('"');
            writeString(ap.getValue());
            stream.write('"');
        }
        // An element with no children and an empty value is written as "<name/>".
        if (el.size() == 0 && el.getValue().length() == 0)
        {
            stream.write("/>");
            stream.newLine();
        }
        else
        {
            stream.write('>');
            // Text goes directly after '>', so an element with text and no children stays on one
            // line, as in "<a>x</a>".
            writeString(el.getValue());
            if (!el.elements.isEmpty())
            {
                stream.newLine();
                indent += 2;
                Iterator<XMLElement> it = el.getElements().iterator();
                while (it.hasNext())
                {
                    XMLElement e = (XMLElement) it.next();
                    writeElement(e);
                }
                indent -= 2;
                // The closing tag is indented only after children; otherwise it follows the text
                // on the same line.
                doIndent();
            }
            stream.write("</");
            writeString(el.getName());
            stream.write('>');
            stream.newLine();
        }
    }

    /**
     * Returns false if writing fails, after printing the stack trace; the writer is flushed but
     * not closed.
     */
    public boolean writeDocument(XMLElement doc)
    {
        boolean written = false;
        indent = 0;
        try
        {
            stream.write("<?xml version=\"1.0\"?>");
            stream.newLine();
            writeElement(doc);
            stream.flush();
            written = true;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return written;

    }
}
