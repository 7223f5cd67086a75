/*
 * Records whether something is installed, enabled and launchable, with an optional version name,
 * version code and install time. toMap hands the six values to MapsKt.mapOf keyed by field name.
 * equals compares the three nullable fields through Intrinsics.areEqual, and hashCode counts a null as
 * 0.
 */
package app.reminder;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Availability {
   public final boolean installed;
   public final boolean enabled;
   public final boolean launchable;
   public final String version;
   /**
    * Boxed and nullable; a null is passed into toMap as is and hashes as 0.
    */
   public final Long versionCode;
   public final Long installedAt;

   public Availability(boolean installed, boolean enabled, boolean launchable, String version, Long versionCode, Long installedAt) {
      this.installed = installed;
      this.enabled = enabled;
      this.launchable = launchable;
      this.version = version;
      this.versionCode = versionCode;
      this.installedAt = installedAt;
   }

   public final Map toMap() {
      // All six entries are always built in this fixed order, so a null version, versionCode or
      // installedAt is still passed to mapOf rather than skipped.
      Pair[] entries = new Pair[6];
      entries[0] = new Pair("installed", this.installed);
      entries[1] = new Pair("enabled", this.enabled);
      entries[2] = new Pair("launchable", this.launchable);
      entries[3] = new Pair("version", this.version);
      entries[4] = new Pair("versionCode", this.versionCode);
      entries[5] = new Pair("installedAt", this.installedAt);
      return MapsKt.mapOf(entries);
   }

   @Override
   public final boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return true;
      } else {
         boolean same;
         if (other instanceof Availability) {
            Availability availability = (Availability)other;
            // Booleans compare with ==; the boxed Long fields go through Intrinsics.areEqual, because ==
            // on them would compare references.
            if (this.installed == availability.installed && this.enabled == availability.enabled && this.launchable == availability.launchable && Intrinsics.areEqual(this.version, availability.version) && Intrinsics.areEqual(this.versionCode, availability.versionCode) && Intrinsics.areEqual(this.installedAt, availability.installedAt)) {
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
      int installedHash = Boolean.hashCode(this.installed);
      int enabledHash = Boolean.hashCode(this.enabled);
      int launchableHash = Boolean.hashCode(this.launchable);
      String version = this.version;
      // Stays 0 when installedAt is null, as versionHash and versionCodeHash do for their own
      // fields.
      int installedAtHash = 0;
      int versionHash;
      if (version == null) {
         versionHash = 0;
      } else {
         versionHash = version.hashCode();
      }

      Long value = this.versionCode;
      int versionCodeHash;
      if (value == null) {
         versionCodeHash = 0;
      } else {
         versionCodeHash = value.hashCode();
      }

      // Reuses the same local for installedAt once versionCode's hash has been taken.
      value = this.installedAt;
      if (value != null) {
         installedAtHash = value.hashCode();
      }

      // Same multiplier-31 fold in field order; Boolean.hashCode gives 1231 for true and 1237 for
      // false.
      return ((((installedHash * 31 + enabledHash) * 31 + launchableHash) * 31 + versionHash) * 31 + versionCodeHash) * 31 + installedAtHash;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Availability(installed=");
      builder.append(this.installed);
      builder.append(", enabled=");
      builder.append(this.enabled);
      builder.append(", launchable=");
      builder.append(this.launchable);
      builder.append(", version=");
      builder.append(this.version);
      builder.append(", versionCode=");
      builder.append(this.versionCode);
      builder.append(", installedAt=");
      builder.append(this.installedAt);
      builder.append(")");
      return builder.toString();
   }
}
