/*
 * Pairs a text with a Priority that holds a text colour and a background colour as ints. compareTo
 * orders by the Priority declaration order, so ALARM comes before ERROR, CAUTION and ADVISORY, and
 * a Message compares as less than any other object. isImportant is true for every priority except
 * ADVISORY.
 */
package com.callazo.data;

import org.jetbrains.annotations.NotNull;

public class Message implements Comparable {
    public String text;
    public Priority priority;

    public static final Message CONNECTION_FAILED = new Message("Bluetooth lost", Priority.ERROR);
    public static final Message ENGINE_DATA_LOST = new Message("No engine data", Priority.ERROR);
    public static final Message GPS_DATA_LOST = new Message("GPS data lost", Priority.CAUTION);
    public static final Message ALT_AIR_DOOR = new Message("ALT induction open", Priority.CAUTION);

    public enum Priority {
        ALARM(0xFFFF242F, 0xFFFFFFFF),
        ERROR(0xFFFF242F, 0xFFFFFFFF),
        CAUTION(0xFFEFEF20, 0xFF000000),
        ADVISORY(0xFF00FFFF, 0xFF000000);

        int color;
        int backgroundColor;

        /**
         * Takes the background colour first and the text colour second, the reverse of the field
         * order above.
         */
        Priority(int background, int color) {
            this.color = color;
            this.backgroundColor = background;
        }
    }

    public int compareTo(@NotNull Object o) {
        return (o instanceof Message) ? (priority.ordinal() - ((Message)o).priority.ordinal()) : -1;
    }

    public Message(String message, Priority priority) {

        this.text = message;
        this.priority = priority;
    }

    public String getText() {
        return text;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean isImportant() {
        return priority != Priority.ADVISORY;
    }

    public int getColor() {
        return priority.color;
    }

    public int getBackgroundColor() {
        return priority.backgroundColor;
    }

}
