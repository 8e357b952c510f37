/*
 * Reads XML text line by line from a character stream and builds a tree of XMLElement and
 * XMLAttribute objects. peek looks at the next char without consuming it, skipping comments and
 * CDATA markers, while nextch consumes a char and decodes the five named entities. elementRead
 * recursively parses one element using these, and parse skips leading whitespace and processing
 * instructions before reading the root. Malformed input yields null rather than an exception.
 */
package net.pridevex.uxml;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class XMLDecoder
{
    public static final int EOF=-1;
    StringBuffer buf = new StringBuffer();
    BufferedReader reader;
    /**
     * Holds one line at a time, including its newline, as the chars read.
     */
    char[] inputline = new char[256];
    /**
     * -2 means nothing is cached; peek stores its result here, and nextch and getWord reset it so
     * the next peek looks again.
     */
    int peekc = -2;
    /**
     * off is the read position and count the number of chars loaded into inputline; off == count
     * means the current line is used up.
     */
    int off = 0, count = 0;
    boolean inCdata = false;
    public long linestart = 0;
    int gccnt = 0;
    private int id;

    public int getLineno()
    {
        return lineno;
    }

    private int lineno;

    public static void debug(String s)
    {
        if (debugging)
            System.err.println(s);
    }

    public void die()
    {
        Exception e = new Exception();
        e.printStackTrace();
    }

    public XMLDecoder(InputStream r) throws IOException
    {
        this.reader = new BufferedReader(new InputStreamReader(r));
    }

    public void close() throws IOException
    {
        this.reader.close();
    }


    /**
     * Parallel to escChars: the entity name after '&' at index i decodes to the char at the same
     * index, for example "amp;" to '&'.
     */
    static String[] escSeqs = {"gt;", "lt;", "quot;", "apos;", "amp;"};
    static int[] escChars = {'>', '<', '"', '\'', '&'};

    public XMLDecoder(File f) throws IOException
    {
        this(new FileInputStream(f));
    }

    public XMLDecoder(String name) throws IOException
    {
        this(new FileInputStream(name));
    }

    /**
     * Called for each parsed child before it is attached; returning false drops that child from
     * its parent. This version keeps every child.
     */
    protected boolean elementAdd(XMLElement p, XMLElement ep)
    {
        return true;
    }

    public static String escapeQuotes(String s)
    {
        if (s != null)
        {
            if (s.contains("'"))
            {
                s = s.replaceAll("'", "''");
                debug("String " + s + "contained a quote");
            }
        }
        return s;
    }

    static int getByte(byte[] index, int offs)
    {
        return (int) (index[offs]+256) & 0xff;
    }

    static int getFourByteInt(byte[] index, int offs)
    {
        int c = getByte(index, offs);
        c += getByte(index, offs + 1) << 8;
        c += getByte(index, offs + 2) << 16;
        c += getByte(index, offs + 3) << 24;
        return c;
    }

    private static boolean isspace(int c)
    {
        return Character.isWhitespace((char) c);
    }

    void skipSpace() throws IOException
    {
        while (true)
        {
            if (off == count)
            {
                if (refill())
                {
                    continue;
                }
            }
            else if (isspace(inputline[off]))
            {
                ++off;
                continue;
            }
            break;
        }
    }

    /**
     * Loads the next line, up to and including its '\n', and resets off and count; the buffer
     * doubles when full, so a 300-char line grows it from 256 to 512. Returns false only when
     * input ends before any char is read, so a last line without a newline is still returned.
     */
    boolean refill() throws IOException
    {
        boolean more = true;
        off = 0;
        count = 0;
        while (true)
        {
            int c = reader.read();
            if (c == EOF)
            {
                if (count == 0)
                    more = false;
                break;
            }
            if (count == inputline.length)
            {
                char[] nbuf = new char[inputline.length * 2];
                System.arraycopy(inputline, 0, nbuf, 0, inputline.length);
                inputline = nbuf;
            }
            inputline[count++] = (char) c;
            if (c == '\n')
            {
                ++lineno;
                break;
            }
        }
        return more;
    }

    /**
     * Compares without consuming; a token that runs past the end of the loaded line does not
     * match, even if the rest follows on the next line.
     */
    public boolean stringMatch(String what)
    {
        boolean matched = false;
        if (count - off >= what.length())
        {
            for (int i = 0; i != what.length(); i++)
            {
                if ((char) inputline[off + i] != what.charAt(i))
                {
                    return matched;
                }
            }
            matched = true;
        }
        return matched;
    }

    /**
     * Returns the next char without consuming it and caches it in peekc until nextch or getWord
     * clears it. Loads new lines as needed and returns EOF at the end of input.
     */
    public int peek() throws IOException
    {
        for (; ; )
        {
            int c;
            if (peekc == -2)
            {
                for (; ; )
                {
                    if (off == count)
                    {
                        if (refill())
                        {
                            off = 0;
                        }
                        else
                        {
                            c = EOF;
                            break;
                        }
                    }
                    c = inputline[off];
                    // A "]]>" inside CDATA is skipped silently and ends the section, then the scan
                    // goes on with the following char.
                    if (inCdata && c == ']' && stringMatch("]]>"))
                    {
                        off += 3;
                        inCdata = false;
                        continue;
                    }

                    if (c == '<' && inCdata)
                    {
                        // Inside CDATA '<' is content: a plain letter is returned for it as well,
                        // and nextch gives the '<' itself.
                        c = 'A';
                    }
                    else if (c == '<')
                    {
                        // Comments are consumed here, so no caller sees them; if no closing "-->"
                        // is found, EOF is cached and returned.
                        if (stringMatch("<!--"))
                        {
                            off += 4;
                            // skip the comment, reading further lines as needed
                            boolean found = false;
                            while (off != inputline.length || refill())
                            {
                                if (inputline[off] == '-' && stringMatch("-->"))
                                {
                                    off += 3;
                                    found = true;
                                    break;
                                }
                                ++off;
                            }
                            if (!found)
                            {
                                peekc = EOF;
                                return peekc;
                            }
                            else
                            {
                                continue;
                            }

                        }
                        else if (stringMatch("<![CDATA["))
                        {
                            // The CDATA opener is consumed and 'A' is reported in its place, a
                            // placeholder that is neither '<' nor a delimiter, so the next nextch
                            // returns the first content char.
                            off += 9;
                            inCdata = true;
                            c = 'A';
                            break;
                        }
                    }

                    break;
                }
                peekc = c;
                return c;
            }

            return peekc;
        }
    }

    /**
     * Consumes one char and decodes "&gt;", "&lt;", "&quot;", "&apos;" and "&amp;"; any other '&'
     * is returned as is. It never loads a new line and returns EOF once off reaches count, so peek
     * must run first.
     */
    public int nextch() throws IOException
    {
        int c;
        peekc = -2;
        do
        {
            if (off >= count)
            {
                c = EOF;
                break;
            }
            c = (inputline[off++]);

            if (c == '&')
            {
                for (int c1 = 0; c1 != escSeqs.length; c1++)
                {
                    if (stringMatch(escSeqs[c1]))
                    {
                        off += escSeqs[c1].length();
                        c = escChars[c1];
                        return c;
                    }
                }

                return '&';
            }
        }
        while (false);
        return c;
    }


    /**
     * Reads chars up to the delimiter, consuming it but leaving it out, with entities decoded;
     * with delim '"', the input a&amp;b" yields "a&b". Returns null if input ends first.
     */
    public String getString(int delim) throws IOException
    {
        String s;
        buf.setLength(0);
        for (; ; )
        {
            int c = peek();
            if (c == EOF)
            {
                s = null;
                break;
            }
            else if (c == delim)
            {
                nextch();
                s = buf.toString();
                break;
            }
            else
            {
                c = nextch();
            }
            buf.append((char) c);
        }
        return s;
    }

    /**
     * Takes a run of chars from the current line up to a space, tab, quote, '>', '/', '=', CR or
     * LF, without decoding entities or crossing a line break; the stopping char stays unread.
     */
    public String getWord() throws IOException
    {
        int start = this.off;
        this.peekc = -2;
        do
        {
            if (off == count)
            {
                break;
            }
            switch (inputline[off])
            {
                case ' ':
                case '\"':
                case '\t':
                case '>':
                case '\r':
                case '\n':
                case '/':
                case '=':
                    break;
                default:
                    off++;
                    continue;
            }
            break;
        }
        while (true);
        String s = new String(inputline, start, off - start);
        if (off == start)
        {
            Exception e = new Exception();
            e.printStackTrace();
        }
        return s;
    }

    private static boolean debugging = false;

    /**
     * Parses one element whose '<' is already consumed: the name, the attributes, then either "/>"
     * or '>' followed by text and children up to the matching end tag. Returns null on any syntax
     * error.
     */
    public XMLElement elementRead() throws IOException
    {
        XMLElement ep;
        String cp = getWord();
        StringBuffer content = null;

        if (cp == null || cp.length() == 0)
            return null;
        ep = new XMLElement(cp);
        for (; ; )
        {
            skipSpace();
            if (peek() == '/')
            {
                nextch();
                if (peek() != '>')
                {
                    return null;
                }
                nextch();
                return ep;
            }

            if (peek() == '>')
            {
                XMLElement sp;
                int c;

                nextch();
                content = null;
                skipSpace();
                for (; ; )
                {
                    if (peek() == '<')
                    {
                        nextch();
                        if (peek() == '/')
                            break;
                        sp = elementRead();
                        if (sp == null)
                            return null;
                        if (elementAdd(ep, sp))
                        {
                            ep.add(sp);
                        }
                    }
                    else
                    {
                        c = nextch();
                        if (c == -1)
                            return null;
                        // Text between children is gathered and trimmed only once at the end, so
                        // "<a> x <b/> y </a>" gets the value "x  y" with two inner spaces.
                        if (content == null)
                            content = new StringBuffer();
                        content.append((char) c);
                    }
                }
                // Consumes the '/' of the end tag, reads its name and expects '>' right after it;
                // a space before '>' makes the element fail.
                nextch();
                cp = getWord();
                c = nextch();
                if (c != '>' || !cp.equals(ep.getName()))
                {
                    return null;
                }
                if (content != null)
                {
                    ep.setValue(content.toString().trim());
                }
                return ep;
            }

            if (peek() == -1) return null;
            cp = getWord();
            if (cp == null || cp.length() == 0)
                return null;
            // An attribute is added even when no '=' follows it; a value must be in single or
            // double quotes.
            XMLAttribute ap = new XMLAttribute(cp);
            ep.add(ap);
            if (peek() == '=')
            {
                int c;
                nextch();
                if (((c = peek()) == '\"') || (c == '\''))
                {
                    nextch();
                    cp = getString(c);
                    ap.setValue(cp);
                }
                else
                {
                    return null;
                }
            }
        }

    }

    /**
     * Skips whitespace and any "<?...>" processing instructions, then parses the first element as
     * the root. Returns null at end of input, when the first other char is not '<', or after an
     * I/O error.
     */
    public XMLElement parse() throws IOException
    {
        try
        {
            for (; ; )
            {
                skipSpace();
                if (peek() == EOF)
                    return null;
                if (isspace(peek()))
                {
                    // the space after a comment that peek skipped
                    nextch();
                    continue;
                }
                if (nextch() != '<')
                    return null;
                if (peek() != '?')
                    break;
                // skip the processing instruction
                do
                {
                    nextch();
                }
                while (peek() != '>');
                nextch();
            }
            return elementRead();
        } catch (IOException e)
        {
            die();
        }
        return null;
    }

    public void writeElement(XMLElement el) throws IOException
    {
        List<XMLAttribute> en = el.getAttributes();

        for (XMLAttribute ap : en)
        {
        }
        if (!el.elements.isEmpty())
        {
            Iterator<XMLElement> it = el.getElements().iterator();
            while (it.hasNext())
            {
                XMLElement e = (XMLElement) it.next();
                writeElement(e);
            }
        }
    }
}
