/*
 * Holds one call-log entry built from raw strings. The constructor parses the date, duration and
 * call type into typed fields and keeps the raw strings in transient fields. getStringArrayForCsv
 * turns the parsed values back into a CSV row, prefixed with an id the caller supplies. Only the
 * five-argument constructor is public, so every instance also gets a name, which setName can
 * replace later.
 */
package me.welrobex.james.callLogExporter.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallModel {

    private String number;
    /**
     * The raw input strings are transient, so serializers that honour the modifier write only the
     * parsed fields.
     */
    private transient String callTypeString;
    private transient String callDateString;
    private Date date;
    private Long duration;
    private transient String durationString;
    private CallType callType;
    private String name;

    private CallModel(String number, String callType, String date,
                      String duration) {
        this.number = number;
        this.callTypeString = callType;
        this.callDateString = date;
        this.durationString = duration;
        // An all-digit date is read as epoch milliseconds. Any other text is parsed with the
        // pattern below in English, as Date.toString writes it, and an unparsable date throws.
        if (date.matches("\\d+(?:\\.\\d+)?")) {
            this.date = new Date(Long.valueOf(date));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss " +
                    "Z yyyy", Locale.US);
            try {
                this.date = sdf.parse(date);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Unparsable date: " + date, e);
            }
        }
        // Long.valueOf throws NumberFormatException for empty or non-integer text such as "12.5".
        this.duration = Long.valueOf(duration);
        // A numeric type is used as an index into CallType, so "2" gives OUTGOING. A decimal such
        // as "1.0" passes the regex but makes Integer.parseInt throw, and an index above 7 throws
        // ArrayIndexOutOfBoundsException.
        if (this.callTypeString.matches
                ("\\d+(?:\\.\\d+)?")) {
            this.callType = CallType.values()[Integer.parseInt(this
                    .callTypeString)];
        } else {
            this.callType = getType();
        }
    }

    private CallType getType() {
        // Needs the exact, case-sensitive constant name, for example "MISSED". Any other text
        // throws IllegalArgumentException.
        return CallType.valueOf(callTypeString);
    }

    public CallModel(String number, String callType, String date,
                     String duration, String name) {
        this(number, callType, date, duration);
        this.name = name;
    }

    /**
     * Columns are id, number, date, type, duration and name. The date column uses Date.toString,
     * the form the constructor's text pattern reads back. Null values become null cells, and if
     * building the row throws, null is returned in place of the row.
     */
    public String[] getStringArrayForCsv(int id) {

        String[] row;
        try {
            row = new String[]{String.valueOf(id),
                    number,
                    (date != null) ? date.toString() : null,
                    callType.name(),
                    (duration != null) ? String.valueOf(duration) :
                            null,
                    name};
        } catch (Exception ex) {
            row = null;
        }
        return row;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * The constructor's numeric branch depends on declaration order: 0 is NONE, 1 INCOMING, up to
     * 7 EXTERNAL. Reordering or inserting constants changes what stored numbers mean.
     */
    public enum CallType {
        NONE(),
        INCOMING(),
        OUTGOING(),
        MISSED(),
        VOICEMAIL(),
        REJECTED(),
        BLOCKED(),
        EXTERNAL()
    }
}
