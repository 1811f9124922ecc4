/*
 * Checks that the RNLogger module writes verbose, warn and error messages into the app log file
 * under the files directory.
 */
package com.pelvalix.voiceclient.rnlogger;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.ReactApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNLoggerTest {

  @Test
  public void writesEachLevelToTheAppLog() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    RNLogger logger = (RNLogger) ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule("RNLogger");
    logger.verbose("js verbose line");
    logger.warn("js warn line");
    logger.error("js error line");
    // The file is read straight after the calls, so the test expects all three lines to be written
    // by then.
    String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/app.log").toPath()));
    assertTrue(log.contains("js verbose line") && log.contains("js warn line") && log.contains("js error line"));
  }
}
