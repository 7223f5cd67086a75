/*
 * Immutable value describing one meeting reminder: identifiers, a display name, a weekly slot as
 * weekday, hour and minute, how many minutes ahead to alert, a language and a list of calendar
 * dates. toJson flattens it into a JSON object string and turns each date into text. equals,
 * hashCode and toString give it value semantics, so two payloads with the same fields compare and
 * hash alike.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MeetingPayload {
   public final String id;
   public final String name;
   public final String meetingId;
   public final int weekday;
   public final int hour;
   public final int minute;
   public final int minutesBefore;
   public final String language;
   /**
    * Raw list; toJson casts every element to LocalDate, so any other element type makes
    * serialisation fail with a ClassCastException.
    */
   public final List calendarDates;

   public MeetingPayload(String id, String name, String meetingId, int weekday, int hour, int minute, int minutesBefore, String language, List calendarDates) {
      this.id = id;
      this.name = name;
      this.meetingId = meetingId;
      this.weekday = weekday;
      this.hour = hour;
      this.minute = minute;
      this.minutesBefore = minutesBefore;
      this.language = language;
      this.calendarDates = calendarDates;
   }

   /**
    * Keys equal the field names, so any reader must use the same spelling; all nine fields are
    * always written.
    */
   public final String toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", this.id);
      json.put("name", this.name);
      json.put("meetingId", this.meetingId);
      json.put("weekday", this.weekday);
      json.put("hour", this.hour);
      json.put("minute", this.minute);
      json.put("minutesBefore", this.minutesBefore);
      json.put("language", this.language);
      Iterable dates = this.calendarDates;
      // The result of collectionSizeOrDefault is only the starting capacity, so the list still grows if
      // there are more dates than that.
      Collection dateStrings = new ArrayList(CollectionsKt.collectionSizeOrDefault(dates, 10));
      Iterator iterator = dates.iterator();

      while(iterator.hasNext()) {
         // LocalDate.toString gives ISO-8601 text, so each entry can be read back with
         // LocalDate.parse.
         dateStrings.add(((LocalDate)iterator.next()).toString());
      }

      // Dates are stored as a JSON array of strings in list order, not as numbers.
      json.put("calendarDates", new JSONArray(dateStrings));
      return json.toString();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof MeetingPayload)) {
         return false;
      } else {
         MeetingPayload payload = (MeetingPayload)other;
         // Fields are checked in declaration order and the first mismatch returns false; the int
         // fields are compared directly with !=.
         if (!Intrinsics.areEqual(this.id, payload.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, payload.name)) {
            return false;
         } else if (!Intrinsics.areEqual(this.meetingId, payload.meetingId)) {
            return false;
         } else if (this.weekday != payload.weekday) {
            return false;
         } else if (this.hour != payload.hour) {
            return false;
         } else if (this.minute != payload.minute) {
            return false;
         } else if (this.minutesBefore != payload.minutesBefore) {
            return false;
         } else if (!Intrinsics.areEqual(this.language, payload.language)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.calendarDates, payload.calendarDates);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Folds all nine fields with multiplier 31 in the same order equals checks them. It calls
      // hashCode on id, name, meetingId, language and calendarDates directly, so each must be
      // non-null or this throws NullPointerException.
      return (((((((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.meetingId.hashCode()) * 31 + Integer.hashCode(this.weekday)) * 31 + Integer.hashCode(this.hour)) * 31 + Integer.hashCode(this.minute)) * 31 + Integer.hashCode(this.minutesBefore)) * 31 + this.language.hashCode()) * 31 + this.calendarDates.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("MeetingPayload(id=");
      builder.append(this.id);
      builder.append(", name=");
      builder.append(this.name);
      builder.append(", meetingId=");
      builder.append(this.meetingId);
      builder.append(", weekday=");
      builder.append(this.weekday);
      builder.append(", hour=");
      builder.append(this.hour);
      builder.append(", minute=");
      builder.append(this.minute);
      builder.append(", minutesBefore=");
      builder.append(this.minutesBefore);
      builder.append(", language=");
      builder.append(this.language);
      builder.append(", calendarDates=");
      builder.append(this.calendarDates);
      builder.append(")");
      return builder.toString();
   }
}
