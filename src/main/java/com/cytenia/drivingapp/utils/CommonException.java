/*
 * An exception whose message comes either from a server error code, turned into a localized string
 * through a Context, or from plain text. With the text form, getErrorCode returns -1.
 */
package com.cytenia.drivingapp.utils;

import android.content.Context;

import com.cytenia.drivingapp.R;

public class CommonException extends Exception {
    public static final int
        INVALID_APPLICATION_ID = 100,
        INVALID_EXAM_NUMBERS = 101;

    private int errorCode = -1;
    private Context context = null;

    /**
     * The code is resolved only when getMessage is called, so the Context must still be usable at
     * that point.
     */
    public CommonException(Context context, int code)
    {
        errorCode = code;
        this.context = context;
    }

    public CommonException(String errorStr)
    {
        super(errorStr);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        String message;

        if (context != null) {
            int uiErr = getUIErrorCode(errorCode);
            message = context.getString(uiErr);
        } else {
            message = super.getMessage();
        }
        return message;
    }

    /**
     * Codes 100, 10 and 11 each map to their own string; any other code, such as 101, gets the
     * generic server error.
     */
    public static int getUIErrorCode(int serverErrorCode)
    {
        if  (serverErrorCode == ErrorCodes.INVALID_APPLICATION_ID) {
            return R.string.invalid_id;
        }
        if  (serverErrorCode == ErrorCodes.EMAIL_EXISTS) {
            return R.string.error_email_exists;
        }
        if  (serverErrorCode == ErrorCodes.PHONE_EXISTS) {
            return R.string.error_phone_exists;
        }
        return R.string.error_server;
    }
}
