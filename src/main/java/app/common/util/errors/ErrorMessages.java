package app.common.util.errors;

import app.details.AppUtils;

/**
 * Reports errors to the user.
 */
public class ErrorMessages {

    /**
     * Appends the message of the resource and the place where the error happened to sb, and shows
     * it in a toast.
     */
    public static void showError(int resId, StringBuilder sb, String where) {
        sb.append(AppUtils.getString2(resId)).append(where);
        AppUtils.showToast(sb.toString());
    }
}
