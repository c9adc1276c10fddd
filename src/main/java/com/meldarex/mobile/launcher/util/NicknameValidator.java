/*
 * Accepts 2 to 24 characters of letters, with at most one underscore between two runs of letters:
 * "Ana_Lopez" passes, "_Ana" and "A" fail.
 */
package com.meldarex.mobile.launcher.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

public final class NicknameValidator {
    private static final Pattern SAMP_NAME = Pattern.compile("(?=.{2,24}$)[A-Za-z]+(?:_[A-Za-z]+)?");

    private NicknameValidator() {
    }

    public static boolean isValid(@Nullable String nickname) {
        return nickname != null && SAMP_NAME.matcher(nickname.trim()).matches();
    }

    @NonNull
    public static String errorMessage() {
        return "Usá entre 2 y 24 letras; podés incluir un _";
    }
}
