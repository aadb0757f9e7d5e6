package com.dalrovia.droidcontrol.schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host (README, "Start"): Robolectric creates the Application from the manifest; this
 * keeps it up for -Dseconds=N. Run by the Maven profile "start" only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName());
        Thread.sleep(Long.getLong("seconds", 60) * 1000);
    }
}
