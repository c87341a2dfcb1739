// Stand-in for the Moat SDK's entry point. It measures nothing: it records and prints what the
// trackers report, so a run can show it.
package com.moat.analytics.mobile.pokk;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoatAnalytics {

    private static final MoatAnalytics instance = new MoatAnalytics();
    private static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private boolean started;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        if (application == null) {
            throw new IllegalArgumentException("Moat needs the application");
        }
        started = true;
        record("started, logging " + options.loggingEnabled);
    }

    boolean isStarted() {
        return started;
    }

    static void record(String line) {
        reports.add(line);
        System.out.println("Moat: " + line);
    }

    public static List<String> getReports() {
        return reports;
    }
}
