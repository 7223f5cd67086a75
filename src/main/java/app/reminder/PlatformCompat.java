/*
 * Static wrappers around newer platform calls for intents, back handling, vibration, package
 * queries, handwriting, fences, image readers and surfaces. Each one fixes the argument it passes,
 * so callers supply none.
 */
package app.reminder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.Uri;
import android.os.VibrationAttributes;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformCompat {
    public static Object getStreamExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    public static VibrationAttributes vibrationAttributes() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM);
    }

    public static void noOp() {
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread with no timeout until the fence signals, so it must not run
        // where blocking is not allowed.
        syncFence.awaitForever();
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        // The builder still needs the format, image count and usage, which the setters below apply
        // one at a time.
        return new ImageReader.Builder(width, height);
    }

    public static void setImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setMaxImages(ImageReader.Builder builder) {
        // Readers built here allow up to 7 images to be acquired at once.
        builder.setMaxImages(7);
    }

    public static void setHidden(SurfaceControl.Builder builder) {
        // Passing false keeps the surface shown.
        builder.setHidden(false);
    }

    public static void setUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
