/*
 * Runs as a background service that fetches an update for the locally stored version and loads it
 * into the database through DBHelper. On start, the download runs on a new thread at once unless
 * DBHelper reports a load in progress. In that case the service waits for the load-finished
 * callback before starting the download. The worker stops the service itself after each attempt.
 */
package com.melrarex.care;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service implements DBHelper.OnLoadFinishListner {
    private final static String HOST = "http://updates.example:8080/SoftwareUpdateServer/care/";
    private static final String DOWNLOAD_URL = HOST
            + "service.do";
    private static final String TAG = "UpdateService";
    DBHelper dbHelper;

    private Runnable downloadVersion = new Runnable() {
        @Override
        public void run() {
            try {
                int version = PreferenceUtils.getIntProperty(
                        UpdateService.this, PreferenceUtils.VERSION_KEY);
                // The stored version goes in the query string, so version 5 requests
                // "service.do?version=5".
                URL url = new URL(DOWNLOAD_URL + "?version=" + version);
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();
                int resp = con.getResponseCode();
                if (resp == HttpURLConnection.HTTP_OK) {

                    InputStream tmpIn = con.getInputStream();
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The response stream is passed straight into DBHelper to rebuild the database
                    // contents.
                    dbHelper.initDatabase(db, tmpIn);
                    tmpIn.close();

                } else if (resp == HttpURLConnection.HTTP_NOT_FOUND) {
                    Log.e(TAG, "no new found");
                } else  {
                    Log.e(TAG, resp + ":" + con.getResponseMessage());
                }
                con.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "update error:" + e.getMessage());
            }
            // This is reached on success, on 404, on other codes and after exceptions, so each
            // attempt ends the service.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        dbHelper = new DBHelper(getApplicationContext());
        if (!dbHelper.isLoading()) {
            Thread thread = new Thread(downloadVersion);
            thread.start();
        } else {
            // The download is deferred until finishedLoadingDatabase fires, so two loads never run
            // at once.
            dbHelper.setOnLoadFinishListner(this);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void finishedLoadingDatabase(int count) {
        // Clears the listener so the callback is not kept registered after the deferred download
        // starts.
        dbHelper.setOnLoadFinishListner(null);
        Thread thread = new Thread(downloadVersion);
        thread.start();
    }
}
