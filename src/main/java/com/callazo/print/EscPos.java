/*
 * Builds a printer command string in a buffer. Each formatting method appends a short escape
 * sequence (ESC or GS, then a command letter and a parameter character), append adds raw text, and
 * toString returns everything appended since construction or the last clear.
 */
package com.callazo.print;

public class EscPos {

    static final char ESC = 0x1b;
    static final char GS = 0x1d;

    private StringBuilder stringBuilder = new StringBuilder();

    @Override
    public String toString() {
        return stringBuilder.toString();
    }

    public void append(String s) {
        stringBuilder.append(s);
    }

    public void cut(boolean full, int feed) {

        // Emits feed line breaks before the cut command. For example, feed 3 with full true gives
        // three newlines followed by GS 'V' '0', and full false ends with '1' instead.
        while (feed-- != 0)
            newline();

        stringBuilder.append(GS);
        stringBuilder.append('V');
        if (full)
            stringBuilder.append('0');
        else
            stringBuilder.append('1');
    }

    public void alignCenter() {
        stringBuilder.append(ESC);
        stringBuilder.append('a');
        stringBuilder.append('1');
    }

    public void alignRight() {
        stringBuilder.append(ESC);
        stringBuilder.append('a');
        stringBuilder.append('2');
    }

    public void alignLeft() {
        stringBuilder.append(ESC);
        stringBuilder.append('a');
        stringBuilder.append('0');
    }

    public void emphasize(boolean enable) {
        stringBuilder.append(ESC);
        stringBuilder.append('E');
        stringBuilder.append(enable ? '1' : '0');
    }

    public void underline(boolean enable) {
        stringBuilder.append(ESC);
        stringBuilder.append('-');
        stringBuilder.append(enable ? '1' : '0');
    }

    public void normal() {
        stringBuilder.append(ESC);
        stringBuilder.append('!');
        stringBuilder.append('\0');
    }

    public void doubleSize() {
        stringBuilder.append(ESC);
        stringBuilder.append('!');
        stringBuilder.append('0');
    }

    public void newline() {
        stringBuilder.append("\n");
    }

    public void reset() {
        stringBuilder.append(ESC);
        stringBuilder.append('@');
    }

    public void clear() {
        // Starts an empty buffer, so the next toString holds only what is appended after this
        // call; strings returned earlier keep their content.
        this.stringBuilder = new StringBuilder();
    }
}
