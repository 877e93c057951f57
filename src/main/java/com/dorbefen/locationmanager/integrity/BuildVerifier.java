/*
 * Decides whether the host app counts as a debug build or carries a matching signature value in
 * its manifest meta-data. isDebugBuild runs checkSignatureHash and caches the outcome in static
 * fields. The check picks a prefix by probing for classes, reads a meta-data value, hashes the
 * prefix and the package name through reflectively looked-up methods, and compares the formatted
 * digest with that value. Each failure is logged as a boxed report, and a FailureReporter is
 * posted to the main thread.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.FailureReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class BuildVerifier {
    /**
     * Creates the main-looper handler on the first call and returns the same instance on later
     * calls.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static Handler mainHandler;

    private static final String textValue1 = Application.decode("");
    private static final String textValue2 = Application.decode("");
    private static final String textValue3 = Application.decode("");
    private static final String textValue4 = Application.decode("");
    private static final String textValue5 = Application.decode("");
    private static final String textValue6 = Application.decode("");
    private static final String textValue7 = Application.decode("");
    private static final String textValue8 = Application.decode("");
    private static final String textValue9 = Application.decode("");
    private static final String textValue10 = Application.decode("");
    private static final String textValue11 = Application.decode("");
    private static final String textValue12 = Application.decode("");
    private static final String textValue13 = Application.decode("");
    private static final String textValue14 = Application.decode("");
    private static final String textValue15 = Application.decode("");
    private static final String textValue16 = Application.decode("");
    private static final String textValue17 = Application.decode("");
    private static final String textValue18 = Application.decode("");
    private static final String textValue19 = Application.decode("");
    // Set once the hash check has run; cleared again after a failure on a non-debuggable build.
    private static boolean checkDone = false;
    // Set when a value was found in the manifest meta-data.
    private static boolean hasMetaOverride = false;
    // Outcome of the last hash check.
    private static boolean cachedResult = false;

    /**
     * Runs the check only for its side effects, which are logging and posted failure reports; the
     * boolean result is discarded.
     */
    public static void verifyIntegrity(Context context) {
        isDebugBuild(context);
    }

    /**
     * Builds one text block in a fixed order: a header joining the title to the package name, a
     * row with the message, an extra row on debuggable builds only, and a closing piece. It then
     * logs the block at error level.
     */
    private static void reportFailure(Context context, String title, String message) {
        String packageName = context.getPackageName();

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(title + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));

        // only add the extra row if this is a debuggable build
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }

        sb.append(Application.decode(""));

        Log.e(Application.decode(""), sb.toString());

        // hand the report off to the main thread
        getMainHandler().post(new FailureReporter(context, title, message));
    }

    /**
     * Class.forName also initializes the class. Only ClassNotFoundException maps to false; other
     * errors from loading or initialization propagate to the caller.
     */
    private static boolean classExists(String fqcn) {
        try {
            Class.forName(fqcn);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each variant probe reports whether any of its marker classes can be loaded;
     * checkSignatureHash tests them in the order primary, secondary, tertiary, quaternary.
     */
    private static boolean isPrimaryVariant() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean isTertiaryVariant() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean isSecondaryVariant() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean isQuaternaryVariant() {
        return classExists(Application.decode(""));
    }

    private static void markChecked() {
        checkDone = true;
    }

    /**
     * Reruns checkSignatureHash on the first call, and again after any failed check on a
     * non-debuggable build. Each rerun may log and post another failure report.
     */
    public static boolean isDebugBuild(Context context) {
        if (!checkDone) {
            cachedResult = checkSignatureHash(context);
        }
        // Debuggable builds always pass. Example: on a non-debuggable build whose check failed,
        // checkDone was reset to false, so the second operand is false and the method returns
        // false.
        return isDebuggable(context) || (checkDone && cachedResult && hasMetaOverride);
    }

    /**
     * Hashes the given text through methods looked up by reflection.
     */
    private static byte[] computeHashBytes(String source) {
        // Any failure in the lookup or the invocation is logged and yields null instead of
        // throwing.
        try {
            Class digestClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = digestClass.getMethod(Application.decode(""), String.class);
            Method digestMethod = digestClass.getMethod(Application.decode(""), byte[].class);
            // The method is static, so Method.invoke ignores its receiver argument, and passing
            // the class object has no effect.
            Object digestObject = getInstanceMethod.invoke(digestClass, Application.decode(""));
            // The text is encoded with a decoded charset name before hashing, so the digest
            // depends on that charset.
            return (byte[]) digestMethod.invoke(digestObject, new Object[]{source.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Returns false when the package cannot be found. It also returns false when the flag field
     * cannot be read, after logging the error.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            try {
                // the flag constant is read from ApplicationInfo by reflection
                Field debuggableFlag = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                debuggableFlag.getInt(debuggableFlag);
                // getInt on a static field ignores its object argument. The build counts as
                // debuggable when that flag's bits overlap appInfo.flags.
                return (appInfo.flags & debuggableFlag.getInt(debuggableFlag)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }

    private static boolean checkSignatureHash(Context context) {
        // prefix chosen by which classes are present
        String signedPackageName = Application.decode("");
        // The first matching variant wins; if none matches, the default prefix stays.
        if (isPrimaryVariant()) {
            signedPackageName = Application.decode("");
        } else if (isSecondaryVariant()) {
            signedPackageName = Application.decode("");
        } else if (isTertiaryVariant()) {
            signedPackageName = Application.decode("");
        } else if (isQuaternaryVariant()) {
            signedPackageName = Application.decode("");
        }
        String packageName = context.getPackageName();
        // Reading the value also sets hasMetaOverride when a value is found.
        String signedSha1 = readMetaDataKey(context);
        boolean debuggable = isDebuggable(context);
        // Marked before the outcome is known. On a debuggable build even a failed check stays done
        // and is not repeated, while failures on non-debuggable builds clear the flag again below.
        markChecked();

        // no value found in the manifest meta-data
        if (signedSha1 == null) {
            // A missing value is reported and treated as a failed check.
            reportFailure(context, Application.decode(""), Application.decode(""));
            if (!debuggable)
                checkDone = false;
            return false;
        }

        try {
            // The hashed text joins the prefix, the package name and fixed decoded pieces in that
            // order, so a different package name yields a different digest.
            String inputString = signedPackageName + Application.decode("")
                    + packageName + Application.decode("")
                    + Application.decode("");

            byte[] digest = computeHashBytes(inputString);

            if (digest != null) {
                // BigInteger(1, digest) reads the bytes as an unsigned magnitude, so a leading
                // byte such as 0xFF does not make the number negative. Twice the byte count, for
                // example 40 for a 20-byte digest, is spliced into the decoded format pattern.
                String expectedSha1 = String.format(Application.decode("")
                        + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));

                // valid when the manifest value matches the recomputed hash
                if (expectedSha1.equalsIgnoreCase(signedSha1)) {
                    // The comparison ignores case, so the meta-data value may differ from the
                    // computed text in letter case only.
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        // Reached on a mismatch, on a null digest, and on any exception while building or
        // comparing the digest; the report includes the value found in the meta-data.
        reportFailure(context, Application.decode(""), Application.decode("") + signedSha1);

        if (!debuggable)
            checkDone = false;

        return false;
    }

    /**
     * Looks up two meta-data keys in order. If the first key exists but its value is not a string,
     * getString returns null and the second key is not consulted.
     */
    private static String readMetaDataKey(Context context) {
        try {
            ApplicationInfo appInfo;
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = appInfo.metaData;
            if (aBundle != null) {
                String value = null;
                if (aBundle.containsKey(Application.decode(""))) {
                    value = aBundle.getString(Application.decode(""));
                } else if (aBundle.containsKey(Application.decode(""))) {
                    value = aBundle.getString(Application.decode(""));
                }
                if (value != null) {
                    // Never cleared afterward, so once set it stays true for the life of the
                    // process.
                    hasMetaOverride = true;
                    return value;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported, and the method then falls through to return null.
            reportFailure(context, Application.decode(""), e.getMessage());
        }

        return null;
    }
}
