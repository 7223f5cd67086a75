/*
 * PackageInfo.getLongVersionCode exists from API 28; callers check the level before using it.
 */
package compat;

import android.content.pm.PackageInfo;

public abstract class PackageVersion {
    public static long longVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }
}
