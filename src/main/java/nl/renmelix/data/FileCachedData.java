/*
 * Loads and saves one Gson-serialized object of a given type for a named data set. load first
 * reads a file in the app cache directory whose name joins the data name and the app version. If
 * that file is missing, it reads a bundled classpath resource under /json instead. save writes the
 * object to the cache file on an AsyncTask. Because the version is part of the file name, a new
 * app version reads the bundled resource until its first save.
 */
package nl.renmelix.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class FileCachedData<D> {
    private static final String TAG = LogUtils.makeLogTag(FileCachedData.class);
    
    /**
     * Classpath folder of the bundled fallback JSON, one file per data name.
     */
    private static final String DEFAULT_LOCAL_JSONPATH = "/json";

    protected String name;
    private File writeablePath, localJSONFile;
    private Class<? extends D> type;

    FileCachedData(String name, Class<? extends D> type) {
        this(DEFAULT_LOCAL_JSONPATH, name, type);
    }

    private FileCachedData(String relativeJSONPath, String name, Class<? extends D> type) {
        this.name = name;
        this.type = type;
        // Example: name "teams" gives the resource "/json/teams.json".
        localJSONFile = new File(relativeJSONPath + "/" + this.name + ".json");
        final Context context = FootballApplication.getContext();
        File cachePath = context.getCacheDir();

        String versionName;
        try {
            // Example: name "teams" and version "1.2" give the cache file "teams_1.2.json"; if the
            // package lookup fails, "teams_none.json" is used.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String fileName = String.format("%s_%s.json", this.name, versionName);
            writeablePath = new File(cachePath, fileName);
        } catch (PackageManager.NameNotFoundException e) {
            writeablePath = new File(cachePath, String.format("%s_%s.json", this.name, "none"));
        }
    }

    /**
     * Returns null when neither source exists and on any read or parse error, which is logged
     * after the reader is closed. Gson also returns null for an empty file.
     */
    protected D load() {
        D result;
        BufferedReader reader = null;
        try {
            final long start = System.currentTimeMillis();

            LogUtils.LOGD(TAG, "START LOADING " + getName());

            reader = writeablePath != null && writeablePath.exists() ? new BufferedReader(new FileReader(writeablePath)) : null;

            if (reader == null) {
                reader = getJSONLocalContent();
            }

            result = reader != null ? new Gson().fromJson(reader, type) : null;

            if (reader != null) reader.close();

            final long end = System.currentTimeMillis();

            LogUtils.LOGD(TAG, "END LOADING " + getName() + " : " + (end - start));
        } catch (Throwable e) {
            result = null;
            LogUtils.LOGE(TAG, e.getMessage(), e);
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    private BufferedReader getJSONLocalContent() {
        // A path with a leading slash is resolved from the classpath root, not from this class's
        // package.
        InputStream inputStream = FileCachedData.class.getResourceAsStream(localJSONFile.getPath());
        if (inputStream == null) {
            return null;
        }
        try {
            return new BufferedReader(new InputStreamReader(inputStream));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writing happens on a background thread after this returns, so a load right after save may
     * still read the previous file contents.
     */
    protected void save(D data) {
        new SaveTask(writeablePath).execute(data);
    }

    public String getName() {
        return name;
    }

    /**
     * Parameters are plain Objects because this static nested class cannot use D.
     */
    private static class SaveTask extends AsyncTask<Object, Void, Boolean> {
        private File path;
        private SaveTask(File path) {
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean result = false;

            // Reports true whenever data was given, even if there is no path to write to.
            if (params != null && params.length > 0) {
                result = true;

                if (path != null) {
                    final long start = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, "START SAVE " + path.getAbsolutePath());
                    BufferedWriter writer = null;

                    try {
                        // FileWriter truncates any existing file before the new JSON is written.
                        writer = new BufferedWriter(new BufferedWriter(new FileWriter(path)));
                        new Gson().toJson(params[0], writer);
                        writer.close();
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e.getMessage(), e);
                        try {
                            if (writer != null) writer.close();
                        } catch (IOException ignored) {
                        }
                        // A partly written file would win over the bundled data at the next load.
                        path.delete();
                        result = false;
                    }

                    final long end = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, "END SAVE " + path.getAbsolutePath() + " : "+ (end - start));
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
