/*
 * Static helpers that describe the device and host app (preferred languages, layout direction,
 * time zone offset, user agent, screen density), look up resource ids by name, and build ids for
 * storage requests and messages. Most of them read Crisp.getContext() and fall back to an empty
 * list, zero, a fixed density or an unknown marker when it is null.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.Crisp;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.payload.StorageSyncUpdate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class Utils {
    /**
     * Minute-resolution stamp with hyphen separators, formatted in the default time zone; a single
     * instance is shared by every formatNow call.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
    
    /**
     * Earliest and latest instants a Date can represent.
     */
    public static final Date minDate = new Date(Long.MIN_VALUE);
    public static final Date maxDate = new Date(Long.MAX_VALUE);
    
    public static String formatNow() {
        return dateFormat.format(new Date());
    }
    
    public static List<String> getLanguages() {
        Context ctx = Crisp.getContext();
        if (ctx == null) {
            return Collections.emptyList();
        }
        // LocaleList exists from API 24 (N), so only there is the full preference list read; older
        // releases expose just the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = ctx.getResources().getConfiguration().getLocales();
            int localeCount = localeList.size();
            List<String> languages = new ArrayList<>(localeCount);
            for (int i = 0; i < localeCount; i++) {
                Locale locale = localeList.get(i);
                String language = locale.getLanguage();
                String country = locale.getCountry();
                if (!language.isEmpty()) {
                    // Tags are the language plus an optional country, e.g. en with US gives en-US
                    // and fr with no country gives fr; a locale with an empty language is left
                    // out.
                    languages.add(language + (!country.isEmpty() ? "-" + country : ""));
                }
            }
            return languages;
        } else {
            List<String> languages = new ArrayList<>(1);
            Locale locale = ctx.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (!language.isEmpty()) {
                languages.add(language + (!country.isEmpty() ? "-" + country : ""));
            }
            return languages;
        }
    }
    
    public static boolean isRtl() {
        // Judged from the JVM default locale, not from the context's configuration.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
               == View.LAYOUT_DIRECTION_RTL;
    }
    
    public static int getTimezoneOffsetMinutes() {
        // getOffset at the current instant includes daylight saving; milliseconds are divided by
        // 60000, e.g. 19800000 ms gives 330.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60);
    }
    
    public static String getUserAgent() {
        String unknown = "<unknown>";
        Context context = Crisp.getContext();
        if (context == null) {
            return unknown;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String appName = context.getApplicationInfo().loadLabel(pm).toString();
            // The long code carries versionCodeMajor in its upper 32 bits and versionCode in the
            // lower 32; a zero major prints just the minor, e.g. 42, otherwise major.minor, e.g.
            // 1.5.
            final long longVerCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            final int versionMajor = (int) (longVerCode >> 32);
            final int versionMinor = (int) longVerCode; // truncates upper bits
            final String versionCode = versionMajor != 0 ? versionMajor + "." + versionMinor :
                                       String.valueOf(versionMinor);
            // Yields a string shaped like AppName/42 (Version release (Build incremental)).
            return appName
                   + '/'
                   + versionCode
                   + " (Version "
                   + Build.VERSION.RELEASE
                   + " (Build "
                   + Build.VERSION.INCREMENTAL
                   + "))";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Crisp", "Unable to retrieve app versionCode, set userAgent to " + unknown);
            return unknown;
        }
    }
    
    public static float getDensity() {
        Context ctx = Crisp.getContext();
        if (ctx == null) {
            // Without a context a fixed density of 4.0 is used, so the conversions below still
            // return a number.
            return 4.0f;
        }
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.density;
    }
    
    /**
     * Each conversion reads the density anew, e.g. at density 2.0, 48 dp becomes 96 px and 96 px
     * converts back to 48 dp.
     */
    public static float pxToDp(float px) {
        return px / getDensity();
    }
    
    public static float dpToPx(int dp) {
        return dp * getDensity();
    }
    
    @StringRes
    public static int getStringResId(String strName) {
        Context ctx = Crisp.getContext();
        if (ctx == null) {
            return 0;
        }
        String pkgName = ctx.getPackageName();
        // getIdentifier returns 0 when no resource of that name and type exists, so 0 means not
        // found here just as in the null-context case.
        return ctx.getResources().getIdentifier(strName, "string", pkgName);
    }
    
    @DrawableRes
    public static int getDrawableResId(String iconName) {
        if (iconName == null) {
            return 0;
        }
        Context ctx = Crisp.getContext();
        if (ctx == null) {
            return 0;
        }
        String pkgName = ctx.getPackageName();
        return ctx.getResources().getIdentifier(iconName, "drawable", pkgName);
    }
    
    /**
     * Shared by every buildRequestId call and never reset; the first id gets 1.
     */
    private static int counter = 0;
    private static final int RANDOM_BOUND = 100000;
    
    public static String buildRequestId(@NonNull StorageSyncUpdate.StorageType storageType) {
        Random random = new Random();
        int randomInt = random.nextInt(RANDOM_BOUND);
        // Joins the storage type value, a random number from 0 to 99999 and the incremented
        // counter, separated by slashes.
        return storageType.getValue() + '/' + randomInt + '/' + (++counter);
    }
    
    public static long createUniqueId(Date createdAt) {
        // The creation time in milliseconds is shifted left 6 bits and a random 0 to 63 fills the
        // freed low bits, e.g. 1000 ms gives a value from 64000 to 64063, so ids from different
        // milliseconds keep their time order.
        return (createdAt.getTime() << 6)
               + (new Random()).nextInt(64);
    }
    
    /**
     * Reserved negative ids; isSpecialId treats exactly these four as special.
     */
    public static final long WELCOME_ID = -10001;
    public static final long IDENTITY_PROMPT_ID = -10002;
    public static final long TYPING_ID = -10003;
    public static final long SPECIAL_ID_4 = -10004;
    
    private static final List<Long> specialIds = Arrays.asList(WELCOME_ID,
            IDENTITY_PROMPT_ID, TYPING_ID, SPECIAL_ID_4);
    
    public static boolean isSpecialId(@NonNull Message message) {
        // Membership is decided by Long equality against the boxed message id.
        return specialIds.contains(message.getId());
    }
}
