/*
 * Stateless static helpers that the screens call directly. The three verify methods share
 * verifyPermissions: it returns true at once below Android 6, and otherwise requests the whole
 * list as soon as one permission is missing. The activity's permission callback then receives
 * request code 1. The remaining helpers each work alone: a password check, reading or applying a
 * locale, a space filter for an EditText, and a camera probe.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.Locale;

/**
 * Static helpers: runtime permissions, the password rule, the app language, input filters and
 * the camera check.
 */
public class Util {
    /**
     * The code the activity's onRequestPermissionsResult receives for any of these requests.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int PASSWORD_MIN_LENGTH = 6;

    public static boolean verifyMicrophonePermissions(Activity activity) {
        return verifyPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public static boolean verifyStoragePermissions(Activity activity) {
        // From Android 13 the storage permissions are never granted to an app, so asking would
        // block recording and snapshots for good.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;
        return verifyPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    public static boolean verifyCameraPermissions(Activity activity) {
        return verifyPermissions(activity, new String[]{Manifest.permission.CAMERA});
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones and returns
     * false (the user taps again once granted).
     */
    private static boolean verifyPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, even entries already granted; for storage, both
                // write and read are asked for when only one is missing.
                activity.requestPermissions(permissions, REQUEST_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the app may record audio (talk).
     */
    public static boolean isHasPermission(Context context) {
        // Checks this process and uid without ever showing a request, unlike
        // verifyMicrophonePermissions.
        return context.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The password rule: at least 6 characters, with at least one letter and one digit.
     * Callers add their own upper and lower bounds.
     */
    public static boolean isMuxCharNum(String password) {
        if (password == null || password.length() < PASSWORD_MIN_LENGTH)
            return false;
        boolean hasLetter = false;
        boolean hasDigit = false;
        // Characters other than ASCII letters and digits count for neither rule; "abc123" passes,
        // "123456" fails for lack of a letter, and "ab1" fails on length before the loop runs.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c >= '0' && c <= '9')
                hasDigit = true;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                hasLetter = true;
        }
        return hasLetter && hasDigit;
    }

    /**
     * The language of the system, not the one this app's resources use.
     */
    public static Locale getSystemLang(Context context) {
        // Reads the system Resources, which updateLocalLang does not change, so this keeps
        // returning the device language after the app switches its own.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static void updateLocalLang(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Mutates the configuration the resources hand out and then applies it. Text already set
        // on existing views keeps the old language until those views are built again.
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A typed or pasted chunk with spaces is inserted without them, e.g. "ab cd"
                // becomes "abcd"; returning null accepts the chunk unchanged.
                if (source.toString().contains(" "))
                    return source.toString().replace(" ", "");
                return null;
            }
        };
        // Added after the filters the layout set (e.g. maxLength), which stay.
        InputFilter[] old = editText.getFilters();
        // Copies the existing filters into a longer array, so the space filter runs last and the
        // earlier ones still apply.
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = filter;
        editText.setFilters(filters);
    }

    /**
     * Whether the camera can be opened now (it may be missing or held by another app).
     */
    @SuppressWarnings("deprecation")
    public static boolean cameraIsCanUse() {
        android.hardware.Camera camera = null;
        try {
            // A camera held by another app makes open() throw, which is reported as not usable.
            camera = android.hardware.Camera.open();
            return camera != null;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Released in finally, so the probe never keeps the camera open; the return value is
            // already decided when this runs.
            if (camera != null)
                camera.release();
        }
    }
}
