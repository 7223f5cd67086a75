/*
 * Pairs two long timestamps, alertAt and startAt, as a value that is compared field by field and
 * hashed from both.
 */
package app.reminder;

public final class ReminderTimes {
   public final long alertAt;
   public final long startAt;

   public ReminderTimes(long alertAt, long startAt) {
      this.alertAt = alertAt;
      this.startAt = startAt;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReminderTimes)) {
         return false;
      } else {
         ReminderTimes times = (ReminderTimes)other;
         if (this.alertAt != times.alertAt) {
            return false;
         } else {
            return this.startAt == times.startAt;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Long.hashCode xors the upper and lower 32 bits of each value; for example, alertAt 1 and
      // startAt 2 give 1 * 31 + 2 = 33.
      return Long.hashCode(this.alertAt) * 31 + Long.hashCode(this.startAt);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("ReminderTimes(alertAt=");
      builder.append(this.alertAt);
      builder.append(", startAt=");
      builder.append(this.startAt);
      builder.append(")");
      return builder.toString();
   }
}
