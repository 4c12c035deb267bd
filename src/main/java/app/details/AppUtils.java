package app.details;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import ch.almetra.famtree.pro.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The helpers that use appContext require it to be set before they run.
 */
public class AppUtils {
    public static Activity appContext;
    public static String dateFormat;
    public static String dateLabel;
    public static SharedPreferences preferences;

    /**
     * Quotes a value as an SQL string literal, doubling embedded single quotes.
     *
     * @param value Original string content
     * @return Quoted content
     */
    public static String quoteSql(String value) {
        // Example: O'Neil becomes 'O''Neil'. The quote has no special meaning in the regex or in
        // the replacement. A null value throws.
        return "'" + value.replaceAll("'", "''") + "'";
    }

    public static int maxEntries() {
        return isFreeVersion() ? 1000000 : 40;
    }

    public static String yearOf(String action) {
        // "1985-03-12" gives "1985"; input shorter than four characters gives "".
        return action.length() >= 4 ? action.substring(0, 4) : "";
    }

    /**
     * Only uppercase 'F' and 'M' match; anything else gets g_x.
     */
    public static int sexColor(char gender) {
        int color = gender == 'F' ? R.color.g_female
            : gender == 'M' ? R.color.g_male : R.color.g_x;
        return getColor(color);
    }

    /**
     * Obtains a localized string from the resources.
     *
     * @param resKey String resource id
     * @return Resulting string
     */
    public static String getString2(int resKey) {
        return appContext.getResources().getString(resKey);
    }

    /**
     * Sets the date format and its label. Values not found in the
     * date_values array fall back to its first entry.
     *
     * @param value Format control string
     */
    public static void setDateFormat(String value) {
        // The three arrays are used in parallel by index, so each needs an entry at every index
        // that entries can produce.
        String[] entries = appContext.getResources().getStringArray(R.array.date_values);
        String[] labels = appContext.getResources().getStringArray(R.array.date_names);
        String[] patterns = appContext.getResources().getStringArray(R.array.date_regex);
        int idx = Arrays.asList(entries).indexOf(value);
        if (idx < 0)
            idx = 0;
        Pattern reg = Pattern.compile(patterns[idx]);
        dateFormat = value;
        dateLabel = labels[idx];
    }

    public static int getColor(int idx) {
        return ContextCompat.getColor(appContext, idx);
    }

    public static AlertDialog createMessageDialog(int tid, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setTitle(tid);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.s_ok, listenerOk);
        return builder.create();
    }

    /**
     * Parses an integer and returns the default value if parsing fails.
     *
     * @param value String representation of an integer
     * @param dflt  Default value to be used if conversion fails.
     * @return Integer value of the string or the default value.
     */
    public static int parseIntOrDefault(String value, int dflt) {
        // Null, empty, non-numeric or out-of-int-range input returns dflt, so "12a" gives dflt.
        int result = dflt;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Checks whether an asset with the given name exists in the root of the
     * assets folder.
     *
     * @param name Asset name to be checked
     * @return `true` if the indicated asset exists
     */
    public static boolean assetExists(String name) {
        boolean exists = false;
        try {
            // Only top-level asset names match, and any exception yields false.
            String[] items = appContext.getResources().getAssets().list("");
            List<String> itemList = Arrays.asList(items);
            exists = itemList.contains(name);
        } catch (Exception exc) {
        }
        return exists;

    }

    public static Boolean isFreeVersion() {
        return true;
    }

    public static StringBuilder buildVersionText() {
        StringBuilder version = new StringBuilder();
        version.append(getString2(R.string.app_name)).append(" ")
                .append("1.8-27");
        if (!isFreeVersion()) {
            version.append(" (").append(getString2(R.string.s_flavor)).append(") ");
        }
        return version;
    }

    public static void showToastRes(int idx) {
        showToast(getString2(idx));
    }

    /**
     * Formats an ISO date (YYYY-MM-DD) according to the selected date format.
     * Shorter values of at least 4 characters yield the year only.
     *
     * @param date ISO formatted date
     * @return The formatted date, or an empty string if the value is too
     * short or the date format is unknown.
     */
    public static String formatDate(String date) {
        // Needs dateFormat to be set and at least four characters long before a full date is
        // formatted. Positions 5-6 and 8-9 are taken as month and day without checking the
        // separators. Example: "1985-03-12" with "YMD-" gives "1985-03-12", and with "DMY/" gives
        // "12/03/1985".
        int slen = date.length();
        String descr = "";
        if (slen >= 10) {
            String datePart = date.substring(0, 4);
            String monthPart = date.substring(5, 7);
            String dayPart = date.substring(8,10);
            String delim = dateFormat.substring(3, 4);
            // The date format starts with Y, M or D; its fourth character
            // is the delimiter.
            if (dateFormat.startsWith("Y"))
                descr = datePart + delim + monthPart + delim + dayPart;
            else if (dateFormat.startsWith("M"))
                descr = monthPart + delim + dayPart + delim + datePart;
            else if (dateFormat.startsWith("D"))
                descr = dayPart + delim + monthPart + delim + datePart;
        }
        else if (date.length() >= 4)
            descr = date.substring(0, 4);
        return descr;
    }

    /**
     * Empty words are skipped, and no leading space is added to an empty builder.
     */
    public static void appendWord(StringBuilder sb, String word) {
        if (!word.isEmpty()) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(word);
        }
    }

    public static int[] appendSpan(SpannableStringBuilder sb, CharSequence text,
                                Object style, int flags) {
        // Returns [start, end]. Empty text adds no span and gives equal bounds, e.g. [5, 5] when
        // sb already holds five characters.
        int start = sb.length();
        int end;
        if (text.length() > 0) {
            sb.append(text);
            end = sb.length();
            sb.setSpan(style, start, end, flags);
        } else
            end = start;
        return new int[]{start, end};
    }

    public static void showToast(String message) {
        Toast toast = Toast.makeText(appContext.getApplicationContext(),
            message, Toast.LENGTH_LONG);
        // Text toasts have no view from Android 11 on.
        if (toast.getView() != null)
            toast.getView().setBackgroundColor(getColor(R.color.g_x));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Gets the language code of the default locale.
     *
     * @return Language code
     */
    public static String getDefaultLanguage() {
        String langCode = Locale.getDefault().getLanguage();
        return langCode;
    }

    public static AlertDialog createConfirmDialog(int
                                               titleId, String message, int buttonId, Runnable onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        // onYes runs before the dialog is dismissed, so it runs while the dialog is still open.
        DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onYes.run();
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setPositiveButton(buttonId, listenerYes);
        builder.setNegativeButton(R.string.s_cancel, listenerNo);
        return builder.create();

    }

    /**
     * Picks a localized string by sex: 'F', 'M' or anything else.
     */
    public static String pickBySex(char gender, int female, int male, int neutral) {
        // Only uppercase 'F' and 'M' match; anything else gets the neutral string.
        return gender == 'F' ? getString2(female)
                : gender == 'M' ? getString2(male) : getString2(neutral);
    }

    /**
     * Returns today's date in the format yyyy-MM-dd.
     */
    static public String getTodayDate() {
        // Uses the device's default time zone, so the date can differ from UTC near midnight.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(c.getTime());
    }
}
