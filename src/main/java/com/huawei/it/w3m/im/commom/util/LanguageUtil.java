package com.huawei.it.w3m.im.commom.util;

/**
 * The context-free twin of RLUtility.getLanguage/getRequestLang: the language the session runs in.
 */
public class LanguageUtil {

    /**
     * Languages with the code the module stores and compares ("zh" is the one ContactUtils checks).
     */
    public enum Languages {
        CHINESE("zh"),
        ENGLISH("en");

        public final String name;

        Languages(String name) {
            this.name = name;
        }
    }

    /**
     * The host's language, "zh" when none is set (RLUtility.getRequestLang ignores its context).
     */
    public static String getLanguage() {
        return RLUtility.getRequestLang(null);
    }

    public static boolean isChinese() {
        return Languages.CHINESE.name.equalsIgnoreCase(getLanguage());
    }
}
