/*
 * Server error codes, which CommonException maps to localized string resources.
 */
package com.cytenia.drivingapp.utils;

public abstract class ErrorCodes {
    public static final int
        INVALID_APPLICATION_ID = 100,
        INVALID_EXAM_NUMBERS = 101,
        EMAIL_EXISTS = 10,
        PHONE_EXISTS = 11;
}
