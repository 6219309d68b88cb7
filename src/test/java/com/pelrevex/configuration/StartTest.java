package com.pelrevex.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void opensOnDevicesList() {
        assertEquals(activity.getString(R.string.status_disconnected), title());
    }
}
