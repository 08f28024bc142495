/*
 * Checks that AdvWidgetProxy can drive a widget class whose only method is Map.put. Each lifecycle
 * call reaches the widget as a put keyed by the call's name. The widget answers by putting keys
 * into the host map it received with "init". The host's callbacks collect what reaches them in a
 * list, and the widget collects call names in a static list, so the test can check both the values
 * that came back and the order of the calls.
 */
package com.sonyericsson.advancedwidget.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvWidgetProxyTest {

    /** A widget maker's class: the framework talks to it only through Map.put. */
    public static class MakerWidget extends HashMap<String, Object> {
        /**
         * Static because the proxy makes its own instance from the class, so the test can only
         * read the calls through the class.
         */
        static final List<String> sCalls = new ArrayList<String>();
        static final UUID ID = UUID.randomUUID();
        static View sEffect;
        Map<String, Object> mHost;

        @Override
        public Object put(String func, Object arg) {
            sCalls.add(func);
            if ("init".equals(func)) {
                // The argument of "init" must be usable as a map; it is kept so later calls can
                // answer through the host.
                mHost = (Map<String, Object>) arg;
                // Whatever is put under setId is what host.getId() returns, and the test compares
                // it with ID.
                mHost.put("setId", ID);
            } else if ("onCreate".equals(func)) {
                sEffect = new View((Context) arg);
                mHost.put("addFullScreenEffect", sEffect);
            } else if ("configure".equals(func)) {
                mHost.put("onConfigured", 7);
                // The value returned from put becomes the result of proxy.configure, which is
                // asserted to be 1.
                return 1;
            } else if ("getFrameworkVersion".equals(func)) {
                // The widget asks the host for the version, so proxy.getFrameworkVersion must
                // match host.getFrameworkVersion().
                return mHost.put("getFrameworkVersion", null);
            }
            return null;
        }
    }

    @Test
    public void widgetIsDrivenThroughTheProxyAndAnswersThroughTheHost() {
        final List<Object> seen = new ArrayList<Object>();
        AdvWidgetHost host = new AdvWidgetHost() {
            @Override
            public void addFullScreenEffect(View view) {
                seen.add(view);
            }

            @Override
            public void removeFullScreenEffect(View view) {
            }

            @Override
            public void onConfigured(int code) {
                seen.add(code);
            }
        };
        AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(MakerWidget.class);
        proxy.init(host);
        Context context = RuntimeEnvironment.getApplication();
        proxy.onCreate(context);
        proxy.onStart();
        proxy.onResume();
        // The second onResume must not reach the widget: the expected call list contains onResume
        // only once.
        proxy.onResume();
        assertEquals(1, proxy.configure(context));
        proxy.onPause();
        proxy.onStop();

        assertEquals(MakerWidget.ID, host.getId());
        assertEquals(host.getFrameworkVersion(), proxy.getFrameworkVersion());
        assertSame(MakerWidget.sEffect, seen.get(0));
        assertEquals(7, seen.get(1));
        // There is no entry for the host's own getFrameworkVersion, because sCalls records only
        // puts into the widget; the last entry comes from proxy.getFrameworkVersion.
        assertEquals(java.util.Arrays.asList("init", "onCreate", "onStart", "onResume", "configure",
                "onPause", "onStop", "getFrameworkVersion"), MakerWidget.sCalls);
    }
}
