/*
 * Integer constants for three prompt kinds (none, alert, toast), grouped by an IntDef annotation
 * so lint checks ints marked StateInt; getInt returns its argument unchanged.
 */
package com.example.zenvivo_scanner;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class PromptType {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ PROMPT_TYPE_NONE, PROMPT_TYPE_ALERT, PROMPT_TYPE_TOAST })
    public @interface StateInt {}
    public static final int PROMPT_TYPE_NONE = 0;
    public static final int PROMPT_TYPE_ALERT = 1;
    public static final int PROMPT_TYPE_TOAST = 2;
    public int getInt (@StateInt int type) {
        return type;
    }
}
