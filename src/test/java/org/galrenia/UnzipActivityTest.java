/*
 * Builds a fake APK whose assets/data.zip holds one one-byte entry, points the app's sourceDir at
 * it, then starts UnzipActivity and checks the extracted file, the progress text and the next
 * activity.
 */
package org.galrenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
    @Test
    public void unzipsTheDataShowsProgressAndStartsTheGame() throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream("target/app.apk"));
        out.putNextEntry(new ZipEntry("assets/data.zip"));
        // The inner archive writes into the open assets/data.zip entry, and closing it also
        // finishes the outer APK.
        ZipOutputStream data = new ZipOutputStream(out);
        data.putNextEntry(new ZipEntry("Data/level0"));
        data.write(7);
        data.close();
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "target/app.apk";
        // Running AsyncTask work inline makes extraction finish inside setupActivity, before the
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnzipActivity activity = Robolectric.setupActivity(UnzipActivity.class);
        // Length 1 is the single byte written above.
        assertEquals(1, new File(activity.getFilesDir(), "Data/level0").length());
        assertEquals("100%", UnzipActivity.percentText(activity).getText());
        assertEquals(UnzipActivity.TARGET_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
