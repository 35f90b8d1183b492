/*
 * Holds one guest's invitation details and check-in state as a Realm object keyed by id, with a
 * list of InOut records for each entry or exit. Dates are kept as Date values and turned into
 * US-format text by the string getters each time they are called. toCSV and toCSVActions flatten a
 * guest into one CSV row, and toJSON turns it into one JSON object whose actions array lists every
 * InOut. All three escape text through the private csv and json helpers, and toJSON needs inOuts
 * to be set first.
 */
package com.valbevan.paperlesseventcheckingin.Models;

import android.util.Log;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Guest extends RealmObject {

    @PrimaryKey
    private String id;              //eventId + qrCodeValue

    private String eventName;
    private String eventId;
    private String qrCodeValue;
    private String guestId;
    private Date eventDate;
    private String eventDateString;
    private String guestName;
    private String guestPhone;
    private String guestEmail;
    private Integer groupCount;
    private String tableOrRow;
    private String seat;
    private String userField01;
    private String userField02;
    private String userField03;
    private String userField04;
    private String userField05;
    private boolean checkedIn;
    private Date checkedIngDate;

    /**
     * toJSON walks this list in its stored order, so the order records were added is the order of
     * the actions array.
     */
    public RealmList<InOut> inOuts;

    private String checkedInDateString;

    /**
     * A new guest starts not checked in. checkedIngDate stays null until set, so
     * getCheckedInDateString gives an empty string.
     */
    public Guest() {
        setCheckedIn(false);
    }

    /**
     * Reads and writes the primary key id under another name, storing the value exactly as given;
     * nothing here combines eventId and qrCodeValue.
     */
    public String getEventIdPlusQRCodeValue() {
        return id;
    }

    public void setEventIdPlusQRCodeValue(String eventIdPlusQRCodeValue) {
        this.id = eventIdPlusQRCodeValue;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getEventDate() { return eventDate; }

    public void setEventDate(Date eventDate) { this.eventDate = eventDate; }

    public void setEventName(String eventName) { this.eventName = eventName; }

    public String getQrCodeValue() { return qrCodeValue; }

    public void setQrCodeValue(String qrCodeValue) { this.qrCodeValue = qrCodeValue; }

    public String getGuestId() { return guestId; }

    public void setGuestId(String guestId) { this.guestId = guestId; }

    public String getEventId() { return eventId; }

    public void setEventId(String eventId) { this.eventId = eventId; }

    public String getGuestName() { return guestName; }

    public void setGuestName(String guestName) { this.guestName = guestName; }

    public String getGuestPhone() { return guestPhone; }

    public void setGuestPhone(String guestPhone) { this.guestPhone = guestPhone; }

    public String getGuestEmail() { return guestEmail; }

    public void setGuestEmail(String guestEmail) { this.guestEmail = guestEmail; }

    public Integer getGroupCount() { return groupCount; }

    public void setGroupCount(Integer groupCount) {
        this.groupCount = groupCount;
    }

    public String getTableOrRow() { return tableOrRow; }

    public void setTableOrRow(String tableOrRow) { this.tableOrRow = tableOrRow; }

    public String getSeat() { return seat; }

    public void setSeat(String seat) { this.seat = seat; }

    public String getUserField01() { return userField01; }

    public void setUserField01(String userField01) { this.userField01 = userField01; }

    public String getUserField02() { return userField02; }

    public void setUserField02(String userField02) { this.userField02 = userField02; }

    public String getUserField03() { return userField03; }

    public void setUserField03(String userField03) { this.userField03 = userField03; }

    public String getUserField04() { return userField04; }

    public void setUserField04(String userField04) { this.userField04 = userField04; }

    public String getUserField05() { return userField05; }

    public void setUserField05(String userField05) { this.userField05 = userField05; }

    public boolean isCheckedIn() { return checkedIn; }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public Date getCheckedIngDate() {
        return checkedIngDate;
    }

    public void setCheckedIngDate(Date checkedIngDate) {
        this.checkedIngDate = checkedIngDate;
    }

    public String getCheckedInDateString() {
        // KK is the hour within the half-day, from 00 to 11, so half past noon prints as 00:30:00
        // PM. A null check-in date gives an empty string, which leaves an empty field in both the
        // CSV and the JSON output.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy KK:mm:ss a", Locale.US);
        if (getCheckedIngDate() != null) {
            return df.format(getCheckedIngDate());
        }
        return  "";
    }

    public String getEventDateString() {
        // Same date-only pattern as Event. The result is not passed through csv because digits and
        // hyphens never need quoting.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        if (getEventDate() != null) {
            return df.format(getEventDate());
        }
        return  "";
    }

    public RealmList<InOut> getInOuts() { return inOuts; }

    public void setInOuts(RealmList<InOut> inOuts) { this.inOuts = inOuts; }

    /**
     * Emits 21 comma-separated fields: the 19 from toCSVActions plus two empty trailing fields.
     * Those fill the action date and action columns, so rows from both methods share one column
     * layout. Null fields print as the text null, and that includes groupCount. A text field
     * holding a comma, quote or line break is quoted, with its quotes doubled.
     */
    public String toCSV() {
        //id (eventId + QRCodeValue),eventId,eventName,eventDateString,QRCodeValue,GuestId,GuestName,GuestPhone,GuestEmail,GroupCount,TableOrRow,Seat,UserField01,UserField02,UserField03,UserField04,UserField05, checkedInDateString,checkedIn,actionDateString,action(in/out)
        String oneGuest = csv(id) + "," +
                csv(eventId) + "," +
                csv(eventName) + "," +
                getEventDateString() + "," +
                csv(qrCodeValue) + "," +
                csv(guestId) + "," +
                csv(guestName) + "," +
                csv(guestPhone) + "," +
                csv(guestEmail) + "," +
                groupCount + "," +
                csv(tableOrRow) + "," +
                csv(seat) + "," +
                csv(userField01) + "," +
                csv(userField02) + "," +
                csv(userField03) + "," +
                csv(userField04) + "," +
                csv(userField05) + "," +
                getCheckedInDateString() + "," +
                checkedIn + "," +
                 "," +
                "";

        // For a guest with only guestName set to X, Y, the row starts
        // null,null,null,,null,null,"X, Y", where the empty fourth field is the blank event date,
        // and it ends null,,false,, after the blank check-in date.
        return oneGuest;
    }


    /**
     * Builds the same first 19 columns as toCSV but stops at checkedIn with no trailing comma, so
     * the row is two columns shorter. checkedIn prints as true or false, and groupCount is written
     * unquoted.
     */
    public String toCSVActions() {
        //id (eventId + QRCodeValue),eventId,eventName,eventDateString,QRCodeValue,GuestId,GuestName,GuestPhone,GuestEmail,GroupCount,TableOrRow,Seat,UserField01,UserField02,UserField03,UserField04,UserField05, checkedInDateString,checkedIn
        String oneGuest = csv(id) + "," +
                csv(eventId) + "," +
                csv(eventName) + "," +
                getEventDateString() + "," +
                csv(qrCodeValue) + "," +
                csv(guestId) + "," +
                csv(guestName) + "," +
                csv(guestPhone) + "," +
                csv(guestEmail) + "," +
                groupCount + "," +
                csv(tableOrRow) + "," +
                csv(seat) + "," +
                csv(userField01) + "," +
                csv(userField02) + "," +
                csv(userField03) + "," +
                csv(userField04) + "," +
                csv(userField05) + "," +
                getCheckedInDateString() + "," +
                checkedIn;

        return oneGuest;
    }

    /**
     * Builds the JSON text by concatenation. Every scalar is emitted as a quoted string:
     * groupCount becomes "5" and hasCheckedIn becomes "true" or "false". Null fields come out as
     * "null" inside quotes. Text fields are escaped. inOuts must be non-null, because size() is
     * called on it.
     */
    public String toJSON() {

        // Logs the number of actions at verbose level under the tag this.
        Log.v("this", getInOuts().size() + "");

        String actionsJSON = "";
        // An empty list gives [] directly, so the loop below runs only when there is at least one
        // action.
        if (getInOuts().size() < 1) {
            actionsJSON = "[]";
        } else {
            // count shows whether an element has already been written, so a comma goes before
            // every object except the first. Two actions give [{...},{...}] with no trailing
            // comma.
            int count = 0;
            actionsJSON = "[";
            for (InOut action: getInOuts()) {
                // Any action whose isCheckingIn is false is reported as Out.
                String actionString = "Out";
                if (action.isCheckingIn()) {
                    actionString = "In";
                }

                if (count == 0) {
                    // The action date is inserted without escaping. Its pattern yields only
                    // digits, hyphens, colons, spaces and AM or PM.
                    actionsJSON = actionsJSON + "{\"action\":\"" + actionString + "\",\"actionDate\":\"" + action.getActionDateString() + "\"}";
                } else {
                    actionsJSON = actionsJSON + ",{\"action\":\"" + actionString + "\",\"actionDate\":\"" + action.getActionDateString() + "\"}";
                }

                count = count + 1;
            }
            actionsJSON = actionsJSON + "]";
        }

        // Keys contain spaces and a slash exactly as written. The object leaves out id, eventId,
        // eventName and the event date, carrying only guest data, check-in state and the actions
        // array.
        String oneGuest =   "{"+
                "\"QR Code Value\":" + json(qrCodeValue) + "," +
                "\"Guest ID\":" + json(guestId) + "," +
                "\"Guest Name\":" + json(guestName) + "," +
                "\"Guest Phone\":" + json(guestPhone) + "," +
                "\"Guest Email\":" + json(guestEmail) + "," +
                "\"Group Count\":\"" + groupCount + "\"," +
                "\"Table/Row\":" + json(tableOrRow) + "," +
                "\"Seat Number\":" + json(seat) + "," +
                "\"User Field 01\":" + json(userField01) + "," +
                "\"User Field 02\":" + json(userField02) + "," +
                "\"User Field 03\":" + json(userField03) + "," +
                "\"User Field 04\":" + json(userField04) + "," +
                "\"User Field 05\":" + json(userField05) + "," +
                "\"checkedInDate\":\"" + getCheckedInDateString() + "\"," +
                "\"hasCheckedIn\":\"" + isCheckedIn() + "\"," +
                "\"actions\":" + actionsJSON +
                "}";


        return oneGuest;
    }

    /** Quotes a CSV value that holds a comma, quote or line break, doubling its quotes. */
    private static String csv(String value) {
        // (?s) lets . match line breaks, so a break anywhere in the value triggers quoting. For
        // example, He said "hi" becomes "He said ""hi""". A null value is returned unchanged and
        // prints as null in the row.
        if (value != null && value.matches("(?s).*[\",\r\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /** A JSON string for the value, escaped; null gives "null". */
    private static String json(String value) {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so a value containing a line break stays on one JSON line.
        return JSONObject.quote(String.valueOf(value));
    }
}
