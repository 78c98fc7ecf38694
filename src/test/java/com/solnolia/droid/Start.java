package com.solnolia.droid;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): Robolectric stands in for the device, builds the Application from the
 * manifest and runs its onCreate; this prints what the app decided (install, update or launch).
 * Not run by the plain test command.
 */
public class Start extends AppTest {
    @Test
    public void start() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Yomu"))
            System.out.println(item.msg);
    }
}
