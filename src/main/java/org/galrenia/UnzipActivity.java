package org.galrenia;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrenia.galrenia_2;

import java.io.File;
import java.io.InputStream;

public class UnzipActivity extends Activity {
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView percentText;
    private TextView currentFileText;
    public static final String TARGET_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    // Binds the native implementations of this class.
    static {
        // Runs when this class is first initialized, so the natives are bound before onCreate or
        // any other native method here can be called.
        galrenia_2.register(104, UnzipActivity.class);
    }

    // Accessors used by the nested task, resolved by name.
    static long access$100(UnzipActivity activity, String apkPath) {
        return activity.getZipSizeFromApk(apkPath);
    }

    static ProgressBar access$200(UnzipActivity activity) {
        return activity.progressBar;
    }

    static TextView access$300(UnzipActivity activity) {
        return activity.percentText;
    }

    static TextView access$400(UnzipActivity activity) {
        return activity.currentFileText;
    }

    static TextView access$500(UnzipActivity activity) {
        return activity.statusText;
    }

    static void access$600(UnzipActivity activity) {
        activity.launchGame();
    }

    private native void launchGame();

    private native void setupUI();

    private native void startUnzip();

    private native long getZipSizeFromApk(String apkPath);

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    /**
     * Plain holder. The constructor stores its arguments as given, with no null or range checks.
     */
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
        public long count = 0L;

        static {
            // A nested class initializes separately from the outer class, so it needs its own
            // registration before its reads run.
            galrenia_2.register(105, CountingInputStream.class);
        }

        public CountingInputStream(InputStream in) {
            // The wrapped stream is stored unchecked, and count starts at zero for each wrapper.
            this.in = in;
        }

        @Override
        public native int read();

        @Override
        public native int read(byte[] buffer, int offset, int length);

        @Override
        public native void close();
    }

    /**
     * Inner (non-static) class, so each task holds a reference to its enclosing activity.
     */
    private class UnzipTask extends AsyncTask<Void, Object, String> {
        static {
            galrenia_2.register(106, UnzipTask.class);
        }

        @Override
        protected native String doInBackground(Void... params);

        @Override
        protected native void onProgressUpdate(Object... values);

        @Override
        protected native void onPostExecute(String result);
    }
}
