/*
 * Extracts a zip archive stored under assets/ in the app's own APK into the app's files directory,
 * then starts the Unity player activity. onCreate first builds the progress screen, then starts
 * UnzipTask in the background. The task reads the asset through CountingInputStream and reports
 * each entry's name together with a percentage: bytes of the asset consumed so far, divided by the
 * asset's size. The static accessors let the task reach the activity's views and launchGame. On
 * success the game starts and this screen closes; on failure the exception text is shown in the
 * status line.
 */
package org.galrenia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrenia.galrenia_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipActivity extends Activity {
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView percentText;
    private TextView currentFileText;
    /**
     * Fully qualified class name, resolved within this app's own package by setClassName(this,
     * ...).
     */
    public static final String TARGET_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    // Binds the native implementations of this class.
    static {
        galrenia_2.register(104, UnzipActivity.class);
    }

    // Accessors used by the nested task.
    static long getZipSizeFromApk(UnzipActivity activity, String apkPath) {
        return activity.getZipSizeFromApk(apkPath);
    }

    static ProgressBar progressBar(UnzipActivity activity) {
        return activity.progressBar;
    }

    static TextView percentText(UnzipActivity activity) {
        return activity.percentText;
    }

    static TextView currentFileText(UnzipActivity activity) {
        return activity.currentFileText;
    }

    static TextView statusText(UnzipActivity activity) {
        return activity.statusText;
    }

    static void launchGame(UnzipActivity activity) {
        activity.launchGame();
    }

    private void launchGame() {
        startActivity(new Intent().setClassName(this, TARGET_ACTIVITY));
        // Finishing removes this screen from the back stack, so pressing back from the game does
        // not return to it.
        finish();
    }

    private void setupUI() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusText = new TextView(this));
        // The horizontal style gives a determinate bar whose default maximum of 100 matches the
        // percentages the task publishes.
        layout.addView(progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal));
        layout.addView(percentText = new TextView(this));
        layout.addView(currentFileText = new TextView(this));
        setContentView(layout);
    }

    private void startUnzip() {
        new UnzipTask().execute();
    }

    private long getZipSizeFromApk(String apkPath) {
        // Yields 0 both when the APK cannot be opened and when no matching asset exists, because
        // findZipAsset throws an IOException that is caught here.
        try (ZipFile apk = new ZipFile(apkPath)) {
            return findZipAsset(apk).getSize();
        } catch (IOException e) {
            return 0L;
        }
    }

    private static ZipEntry findZipAsset(ZipFile apk) throws IOException {
        // Matches only zips directly under assets/: for example, assets/data.zip matches but
        // assets/sub/data.zip does not. Among several matches, the first in the APK's entry order
        // wins.
        return apk.stream().filter(entry -> entry.getName().matches("assets/[^/]*\\.zip")).findFirst()
                .orElseThrow(() -> new IOException("assets/*.zip"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before the task starts, since its progress callbacks write into
        // them.
        setupUI();
        startUnzip();
    }

    private static class ZipTaskInfo {
        String assetName;
        File targetDir;
        long sizeBytes;

        ZipTaskInfo(String assetName, File targetDir, long sizeBytes) {
            this.assetName = assetName;
            this.targetDir = targetDir;
            this.sizeBytes = sizeBytes;
        }
    }

    private static class CountingInputStream extends InputStream {
        private final InputStream in;
        /**
         * Running total of bytes handed to callers; end-of-stream results add nothing.
         */
        public long count = 0L;

        static {
            galrenia_2.register(105, CountingInputStream.class);
        }

        public CountingInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            count += b == -1 ? 0 : 1;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = in.read(buffer, offset, length);
            // A read returning -1 at end of stream is clamped to 0, so the count never goes down.
            count += Math.max(n, 0);
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    private class UnzipTask extends AsyncTask<Void, Object, String> {
        static {
            galrenia_2.register(106, UnzipTask.class);
        }

        @Override
        protected String doInBackground(Void... params) {
            try (ZipFile apk = new ZipFile(getApplicationInfo().sourceDir)) {
                // The size is looked up by reopening the APK by path, and the same first-match
                // rule picks the same asset entry.
                ZipTaskInfo info = new ZipTaskInfo(findZipAsset(apk).getName(), getFilesDir(), getZipSizeFromApk(UnzipActivity.this, apk.getName()));
                CountingInputStream counter = new CountingInputStream(apk.getInputStream(apk.getEntry(info.assetName)));
                ZipInputStream zip = new ZipInputStream(counter);
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File target = new File(info.targetDir, entry.getName());
                    // Directory entries get only their parent created here, so empty directories
                    // in the archive are not materialised.
                    target.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        // Copies until ZipInputStream reports the end of the current entry,
                        // overwriting files from any earlier extraction.
                        Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Multiplying before dividing keeps integer precision: for example, 5,000,000
                    // of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. ZipInputStream may
                    // read ahead of the current entry, so the count can run ahead of what has been
                    // written.
                    publishProgress((int) (counter.count * 100 / info.sizeBytes), entry.getName());
                }
                zip.close();
                return null;
            } catch (IOException e) {
                return e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The values arrive in publishing order: the boxed percentage first, then the entry
            // name.
            progressBar(UnzipActivity.this).setProgress((Integer) values[0]);
            percentText(UnzipActivity.this).setText(values[0] + "%");
            currentFileText(UnzipActivity.this).setText((String) values[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means doInBackground finished without an IOException.
            if (result == null) {
                launchGame(UnzipActivity.this);
            } else {
                statusText(UnzipActivity.this).setText(result);
            }
        }
    }
}
