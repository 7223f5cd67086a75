/*
 * Holds eight text strings for the reminder UI, compared and hashed by value. equals and hashCode
 * call methods on this object's fields directly, so all eight must be non-null or
 * NullPointerException is thrown.
 */
package app.reminder;

public final class ReminderTexts {
   public final String soon;
   public final String started;
   public final String join;
   public final String snooze;
   public final String dismiss;
   public final String minutes;
   public final String test;
   public final String joinFailed;

   public ReminderTexts(String soon, String started, String join, String snooze, String dismiss, String minutes, String test, String joinFailed) {
      this.soon = soon;
      this.started = started;
      this.join = join;
      this.snooze = snooze;
      this.dismiss = dismiss;
      this.minutes = minutes;
      this.test = test;
      this.joinFailed = joinFailed;
   }

   @Override
   public final boolean equals(Object other) {
      // Starts true and is cleared only when the other object is not a ReminderTexts or some field
      // differs.
      boolean result = true;
      if (this == other) {
         return true;
      } else {
         boolean same;
         if (other instanceof ReminderTexts) {
            ReminderTexts texts = (ReminderTexts)other;
            // String.equals is exact and case-sensitive; the && chain stops at the first differing
            // field, checked in declaration order.
            if (this.soon.equals(texts.soon) && this.started.equals(texts.started) && this.join.equals(texts.join) && this.snooze.equals(texts.snooze) && this.dismiss.equals(texts.dismiss) && this.minutes.equals(texts.minutes) && this.test.equals(texts.test) && this.joinFailed.equals(texts.joinFailed)) {
               same = true;
            } else {
               same = false;
            }
         } else {
            same = false;
         }

         if (!same) {
            result = false;
         }

         return result;
      }
   }

   @Override
   public final int hashCode() {
      // Folds the eight string hashes with multiplier 31 in declaration order, so texts that are
      // equal under equals get equal hashes.
      return ((((((this.soon.hashCode() * 31 + this.started.hashCode()) * 31 + this.join.hashCode()) * 31 + this.snooze.hashCode()) * 31 + this.dismiss.hashCode()) * 31 + this.minutes.hashCode()) * 31 + this.test.hashCode()) * 31 + this.joinFailed.hashCode();
   }

   @Override
   public final String toString() {
      // Field values are appended raw, without quotes, in declaration order.
      StringBuilder builder = new StringBuilder("ReminderTexts(soon=");
      builder.append(this.soon);
      builder.append(", started=");
      builder.append(this.started);
      builder.append(", join=");
      builder.append(this.join);
      builder.append(", snooze=");
      builder.append(this.snooze);
      builder.append(", dismiss=");
      builder.append(this.dismiss);
      builder.append(", minutes=");
      builder.append(this.minutes);
      builder.append(", test=");
      builder.append(this.test);
      builder.append(", joinFailed=");
      builder.append(this.joinFailed);
      builder.append(")");
      return builder.toString();
   }
}
