package com.bribera.laguindia.populer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio433899StartTest {
    @Test
    public void starts() {
        System.setProperty("robolectric.bindRealServices", "true");
        Robolectric.buildActivity(Audio433899.class).setup();
    }
}
