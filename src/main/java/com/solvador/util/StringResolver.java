package com.solvador.util;

import android.content.Context;

import com.solvador.MXPApplication;
import com.solvador.report.MXPReportHandler;

/**
 * String Resourse ID(등록번호)를 실제 값으로 변환해주는 역활을 한다.
 * resolver : 분석가
 */
public final class StringResolver {
    /**
     * Created at class load, so MXPApplication.getContext() must already be set when this class is
     * first used.
     */
    private static StringResolver instance = new StringResolver();

    private Context context = null;

    private StringResolver() {
        context = MXPApplication.getContext();
    }

    public static StringResolver getInstance() {
        return instance;
    }

    /**
     * @param value
     *     String value that starting with the previous symbol '$' means thatit's a resource ID
     *
     * @return
     */
    public final String resolve(String value) {

        // if the string has $ then it has a resource ID. Lookup for that resource ID
        if (value.startsWith("$") == false)
            return value;

        // find resource id from R.string which values is set by each language for ex) values-ko//values-en
        final int id = findResourceId(value.substring(1));

        // getIdentifier returns 0 when no such string exists, and the original text including "$"
        // is returned.
        if(id == 0)
            return value;

        // found the ID now get the string value
        return loadString(id, value);
    }

    /**
     * This method is same as resolve() above. However this one assumes thatthe value is already without $ ,so no need to check if it is a resource ID or
     * not
     *
     * @param value
     * @return
     */
    public final String resolveStringResource(String value) {

        final int id = findResourceId(value);

        if(id == 0)
            return value;

        // found the ID now get the string value
        return loadString(id, value);
    }

    public final String format(String value, Object ... args) {
        final int id = findResourceId(value);

        // An unknown name is returned as is, without applying args.
        if(id==0)
            return value;

        final String resolvedValue = loadString(id, value);
        // Format specifiers in the localized string must match args, or String.format throws.
        return String.format(resolvedValue, args);
    }


    private String loadString(int id, String defaultValue) {
        try {
            // found the ID now get the string value
            return context.getResources().getString(id);
        }
        catch(android.content.res.Resources.NotFoundException e) {
            // The exception is reported, then the caller's fallback text is returned.
            MXPReportHandler.getInstance().reportException(e);
            // act as no resource id found.
            return defaultValue;
        }
    }

    private int findResourceId(String value) {
        // Looks up by name at runtime in the app's own package, type "string".
        return context.getResources().getIdentifier(value, "string", context.getPackageName());

    }
}
