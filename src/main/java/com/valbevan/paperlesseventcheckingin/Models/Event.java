/*
 * Holds one event as a Realm object keyed by id, with a separate eventId, a name and a date. The
 * date text is rebuilt from eventDate on each call rather than read from the stored string field.
 */
package com.valbevan.paperlesseventcheckingin.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event extends RealmObject {

  @PrimaryKey
  private String id;

  private String eventId;
  private String eventName;
  private Date eventDate;
  private String eventDateString;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public Date getEventDate() {
    return eventDate;
  }

  public void setEventDate(Date eventDate) {
    this.eventDate = eventDate;
  }

  public String getEventDateString() {
    // Formats month-day-year with two-digit month and day and a four-digit year under the US
    // locale. A null eventDate returns an empty string, not an exception.
    SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
    if (getEventDate() != null) {
      return df.format(getEventDate());
    }
    return  "";
  }
}
