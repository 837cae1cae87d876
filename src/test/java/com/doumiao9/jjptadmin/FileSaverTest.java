package com.doumiao9.jjptadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldetra.plugin.filesaver.FileSaver;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {

    private Bridge bridge;

    @Before
    public void start() {
        bridge = new Bridge();
    }

    @After
    public void stop() {
        bridge.close();
    }

    private void assertReply(PluginResult.Status status, String message) throws Exception {
        PluginResult reply = bridge.reply(10);
        assertEquals(message, reply.getStrMessage());
        assertEquals(status.ordinal(), reply.getStatus());
    }

    @Test
    public void startHandsOutFileSaverThatAnswersFileExists() throws Exception {
        assertTrue(bridge.plugin instanceof FileSaver);
        File file = File.createTempFile("exists", ".txt");
        assertTrue(bridge.exec("fileExists", file.getPath()));
        assertReply(PluginResult.Status.OK, "true");
        assertTrue(bridge.exec("fileExists", file.getPath() + ".missing"));
        assertReply(PluginResult.Status.OK, "false");
    }
}
