// Stands in for an advanced widget from another package that shares the home app's user id
// (com.sonyericsson.advancedwidget.clock, its widget activity SemcWidget). The framework loads
// this class by name and talks to it only through Map.put(message, argument).
package com.sonyericsson.advancedwidget.clock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A small clock widget: it keeps what it is told in plain fields and answers the framework. */
public class SemcWidget extends HashMap<String, Object> {

    /** The package's meta-data the home app reads: framework version and default spans. */
    public static final String FRAMEWORK_VERSION = "com.sonyericsson.advwidget.frameworkversion";
    public static final String SPAN_X = "com.sonyericsson.advwidget.defaultspanx";
    public static final String SPAN_Y = "com.sonyericsson.advwidget.defaultspany";

    /** This package's framework version, as getFrameworkVersion reports it. */
    public static final int VERSION = 0x301;

    /** When set, configure asks the user first and answers the host later (0 = pending). */
    public static boolean sConfigureLater;

    public Map<String, Object> host;
    public UUID id;
    public Activity activity;
    public Context context;
    public TextView contentView;
    public Bundle customization;
    public int configuredCode;
    public boolean removed;
    public final List<String> lifecycle = new ArrayList<String>();

    @Override
    public Object put(String func, Object arg) {
        switch (func) {
            case "setId": id = (UUID) arg; return null;
            case "init": host = (Map<String, Object>) arg; return null;
            case "setActivity": activity = (Activity) arg; return null;
            case "getFrameworkVersion": return VERSION;
            case "getType": return 0;
            case "onCreate": context = (Context) arg; lifecycle.add(func); return null;
            case "onResume": lifecycle.add(func); showTime(); return null;
            case "onStart": case "onFocus": case "onDefocus": case "onPause":
            case "onStop": case "onDestroy": lifecycle.add(func); return null;
            case "configure": return sConfigureLater ? 0 : 1;
            case "onConfigured": configuredCode = (Integer) arg; return null;
            case "customize": customization = (Bundle) arg; return true;
            case "getContentView":
                if (contentView == null) {
                    contentView = new TextView(activity != null ? activity : context);
                    showTime();
                }
                return contentView;
            case "remove": removed = true; return null;
            default: return null;
        }
    }

    /** Shows the current time on the content view, in its context's time format. */
    private void showTime() {
        if (contentView != null) {
            contentView.setText(DateFormat.getTimeFormat(contentView.getContext())
                    .format(new Date()));
        }
    }

    /** The user has finished the widget's own configuration; the host is told the result. */
    public void finishConfiguration(int code) {
        host.put("onConfigured", code);
    }
}
