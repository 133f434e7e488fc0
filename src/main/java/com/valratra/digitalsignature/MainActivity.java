/*
 * Plays the MP4 files kept in the Downloads "Digital Signature" folder in a full-screen loop, and
 * keeps that folder in step with a server picked by a stored location. On start, initViews either
 * plays the local files or, once per day, fetches the playlist through loadData and downloadData.
 * The DownloadVideosTask started from that response adds files marked "new", removes files marked
 * "delete", stores today's date and then starts playVideos. playVideos loops the files and starts
 * a two-minute heartbeat that reports playback and refreshes the banner. One minute after launch
 * the folder is wiped and reloaded, and after four hours the whole process restarts.
 */
package com.valratra.digitalsignature;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.valratra.digitalsignature.model.VideoModel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    TextView bannerTxt;
    private VideoView videoView;
    /**
     * Playlist from the last successful downloadData response; DownloadVideosTask reads it in
     * every phase, so it must be set before the task executes.
     */
    private JSONArray jsonArray;
    /**
     * Index into storedVideoList of the file now playing; the completion and error listeners
     * advance it, and a reload resets it to 0.
     */
    private int videoCounter = 0;
    List<VideoModel> storedVideoList = new ArrayList<>();
    /**
     * Player captured in onPrepared. It stays null until the first video is prepared, and
     * bannerTxtClick clears it again on success, so pauseVideo and resumeVideo do nothing in
     * between.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Non-null only once the location dialog has been built; downloadData checks it to know
     * whether btnContinue and progressBar exist.
     */
    private Dialog alertDialog;
    private AppCompatButton btnContinue;
    private ProgressBar progressBar;
    /**
     * Created in initViews on the main thread; it runs the heartbeat held in runnable.
     */
    private Handler handler;
    private Runnable runnable;
    private RequestQueue requestQueue;
    /**
     * Read once when the class loads; the system property, if set, replaces the fallback root.
     * Every request URL is this root followed by the location and a script name.
     */
    public static final String baseUrl = System.getProperty("digitalsignature.baseUrl", "https://digital-signs.example/");

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title, status and navigation bars are hidden before setContentView, so the layout
        // fills the whole screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_main);

        initViews();

        downloadVideos();

        // After four hours the process is killed and relaunched, which runs onCreate again from
        // the start.
        Handler handlerRebirth = new Handler(Looper.getMainLooper());
        handlerRebirth.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProcessPhoenix.triggerRebirth(getApplicationContext());
            }
        }, TimeUnit.MINUTES.toMillis(240));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the system settings, the only way out of the full-screen
        // player shown here; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Formats today's date as zero-padded year-month-day in the device's time zone, so any two
     * calls on the same day give equal strings for the stored-date check.
     */
    private String getCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date());
    }

    // calling Api
    private void initViews() {
        // Must come first: every SharedPrefManager read below depends on the preferences this
        // opens.
        SharedPrefManager.init(this);
        handler = new Handler();
        requestQueue = Volley.newRequestQueue(this);
        bannerTxt = findViewById(R.id.txt_banner);
        videoView = findViewById(R.id.video_view);

        if (isNetworkAvailable()) {
            // Through this path the playlist is fetched at most once per calendar day; a stored
            // date equal to today means the local files are taken as current.
            if (SharedPrefManager.getStoreDate().equals(getCurrentDate())) {
                playVideos();
                setBannerTxt();
            } else {
                loadData();
            }
        } else {
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
            // Offline, the files already on disk are played; if there are none, playVideos falls
            // through to loadData.
            playVideos();
        }
    }

    private void downloadVideos() {
        Handler handler = new Handler(Looper.getMainLooper());
        // One minute after each start, if online and a location is stored, this wipes the local
        // folder and then reloads from the server. So every launch, including each four-hour
        // restart, downloads the playlist again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable() && !SharedPrefManager.getLocation().isEmpty()) {
                    bannerTxtClick(videoView);
                }
            }
        }, TimeUnit.MINUTES.toMillis(1));
    }


    // play the stored videos in a loop
    private void playVideos() {
        // Restarts the two-minute heartbeat on every call, including each reload.
        backgroundActiveApi();
        // The folder is read again on each call, so the list reflects downloads and deletions made
        // since the last call.
        storedVideoList = getVideoList();
        if (storedVideoList.size() > 0 && !storedVideoList.isEmpty()) {
            // A completion after a reload can leave the index past the end of the new list.
            if (videoCounter >= storedVideoList.size()) {
                videoCounter = 0;
            }
            videoView.setVideoURI(storedVideoList.get(videoCounter).getVideoUri());
            videoView.start();

            // Tapping the video toggles between pause and play.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Example with three files: after index 2 finishes, the counter becomes 3,
                    // fails the size check, and is reset to 0, so the first file plays again.
                    videoCounter++;
                    if (videoCounter < storedVideoList.size() && storedVideoList.size() > 0 && !storedVideoList.isEmpty()) {
                        videoView.setVideoURI(storedVideoList.get(videoCounter).getVideoUri());
                        videoView.start();
                    } else {
                        if (!storedVideoList.isEmpty()) {
                            videoCounter = 0;
                            videoView.setVideoURI(storedVideoList.get(videoCounter).getVideoUri());
                            videoView.start();
                        }
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // A file that fails to play is skipped for the next one; unlike completion,
                    // this does not wrap to the first file after the last. Returning true marks
                    // the error as handled, so the completion listener is not called for it as
                    // well.
                    videoCounter++;
                    if (videoCounter < storedVideoList.size() && storedVideoList.size() > 0 && !storedVideoList.isEmpty()) {
                        videoView.setVideoURI(storedVideoList.get(videoCounter).getVideoUri());
                        videoView.start();
                    }
                    return true;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept so onPause and onResume can pause and restart this same player.
                    mediaPlayer = mp;
                }
            });
        } else {
            // With no local files, the playlist is requested from the server instead.
            loadData();
        }
    }

    public void pauseVideo() {
        // Before the first onPrepared, and after a reload clears the field, there is no player and
        // the call does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void resumeVideo() {
        if (mediaPlayer != null && videoView != null) {
            mediaPlayer.start();
        }
    }

    private void loadData() {
        // Without a stored location, a dialog asks for one, and touches outside it do not close
        // it; with a location, the playlist is requested directly.
        if (SharedPrefManager.getLocation().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_location, null);
            alert.setView(view);
            alertDialog = alert.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            alertDialog.show();

            EditText edLocation = view.findViewById(R.id.ed_location);
            btnContinue = view.findViewById(R.id.btn_continue);
            progressBar = view.findViewById(R.id.progress_bar);

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!edLocation.getText().toString().trim().isEmpty()) {
                        setButtonEnable(false);
                        progressBar.setVisibility(View.VISIBLE);
                        // The location is stored before the request, so later starts skip this
                        // dialog even if the request fails.
                        SharedPrefManager.storeLocation(edLocation.getText().toString().trim());
                        downloadData(edLocation.getText().toString().trim());
                    } else {
                        Toast.makeText(MainActivity.this, "Please enter your location", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            downloadData(SharedPrefManager.getLocation().trim());
        }
    }

    /**
     * Needs btnContinue, which exists only after the location dialog was built.
     */
    private void setButtonEnable(boolean value) {
        btnContinue.setEnabled(value);
        btnContinue.setClickable(value);
    }

    private void downloadData(String location) {

        // The location becomes a path segment under baseUrl, followed by the playlist script name.
        String url = baseUrl + location + "/videostatus.php?";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // On success the location dialog, if shown, is closed; in the error branch below it
            // stays open with the button enabled again, so the user can retry.
            if (alertDialog != null) {
                progressBar.setVisibility(View.GONE);
                setButtonEnable(true);
                alertDialog.dismiss();
            }
            try {
                // A body that is not a JSON array ends in the catch below with a toast, and no
                // download starts.
                jsonArray = new JSONArray(response);
                new DownloadVideosTask().execute();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (alertDialog != null) {
                    progressBar.setVisibility(View.GONE);
                    setButtonEnable(true);
                }
                Toast.makeText(MainActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(stringRequest);
    }

    // download new videos and remove deleted ones as listed by the server
    public class DownloadVideosTask extends AsyncTask<String, Integer, Void> {
        /**
         * Playlist entries processed so far, shown in the progress message; total is the playlist
         * length.
         */
        private int downloadedVideos;
        private int totalVideos;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Downloading data");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            totalVideos = jsonArray.length();
            // The bar shows the percent of the current file.
            progressDialog.setMax(100);
            progressDialog.show();
            downloadedVideos = 0;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // For each entry, a "new" title missing from the folder is downloaded and a "delete"
            // title present in it is removed; any other entry is skipped. A failure on one entry
            // is logged and the loop goes on to the next.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject myObj = jsonArray.getJSONObject(i);
                    if (myObj.getString("status").equalsIgnoreCase("new") && (!checkFileExistOrNot().contains(myObj.getString("title")))) {
                        File outputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Digital Signature");
                        if (!outputDirectory.exists()) {
                            outputDirectory.mkdirs();
                        }
                        File outputFile = new File(outputDirectory, myObj.getString("title"));
                        // A title such as "../other.mp4" resolves outside the folder; the
                        // exception is caught below, so that entry is skipped without writing
                        // anything.
                        if (!isInsideDirectory(outputDirectory, outputFile)) {
                            throw new IOException("Invalid file name: " + myObj.getString("title"));
                        }
                        URL downloadUrl = new URL(myObj.getString("filename"));
                        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        OutputStream outputStream = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[4096];
                        long downloaded = 0;
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            downloaded += bytesRead;
                            outputStream.write(buffer, 0, bytesRead);
                            // Computed in long, so multiplying by 100 does not overflow for large
                            // files. Example: 2,048,000 of 4,096,000 bytes read gives 204,800,000
                            // / 4,096,000 = 50 percent.
                            int progress = (int) ((downloaded * 100) / connection.getContentLength());
                            publishProgress(progress);
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                    } else if (myObj.getString("status").equalsIgnoreCase("delete") && checkFileExistOrNot().contains(myObj.getString("title"))) {
                        File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Digital Signature");
                        File myDeleteFile = new File(fileDir, myObj.getString("title"));
                        if (isInsideDirectory(fileDir, myDeleteFile) && myDeleteFile.exists()) {
                            myDeleteFile.delete();
                        }
                    }
                    // Counts entries that ended without an exception, skipped ones included, so
                    // the message reaches the total only when no entry failed.
                    downloadedVideos++;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; the bar shows the current file's percentage, and the
            // message shows entries done out of all entries.
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage("Downloaded " + downloadedVideos + " out of " + totalVideos + " videos");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stored even when some entries failed, so initViews' date check skips the fetch until
            // the next day.
            SharedPrefManager.storeDate(getCurrentDate());
            try {
                // A failed dismiss is only logged, so the banner update and playback below still
                // run.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("TAG", "onPostExec error: " + e);
            }
            setBannerTxt();
            // With no video in the folder, playVideos would ask for the playlist again, without end.
            if (!getVideoList().isEmpty()) {
                playVideos();
            }
        }
    }

    /**
     * Compares canonical paths, in which "..", "." and symbolic links are resolved. The separator
     * is appended so that a sibling such as "Digital Signature2/x.mp4" does not pass as a prefix
     * of "Digital Signature".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private void setBannerTxt() {
        // Fetches the banner for the stored location: a non-empty body is shown, an empty one
        // hides the banner, and on error the banner keeps its previous state.
        String url = baseUrl + SharedPrefManager.getLocation() + "/showbanner.php?";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.isEmpty()) {
                    bannerTxt.setText(response);
                    bannerTxt.setVisibility(View.VISIBLE);
                } else {
                    bannerTxt.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e("TAG", "onErrorResponse: " + e.getMessage());
            }
        });
        requestQueue.add(stringRequest);
    }


    // Getting file list from memory
    public static List<VideoModel> getVideoList() {
        List<VideoModel> savedVideos = new ArrayList<>();
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Digital Signature";
        File saveVideoFile = new File(root);
        // only mp4 files are listed
        File[] files = saveVideoFile.listFiles(new FileFilter() {
            public boolean accept(File pathname) {

                // The suffix test is case-sensitive, so names ending in ".MP4" are neither played
                // nor counted as present.
                return pathname.getPath().endsWith(".mp4");
            }
        });
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list. Play order is the order listFiles returns, which it does not promise to sort.
        if (files != null)
            for (File file : files) {
                savedVideos.add(new VideoModel(file.getName(), file.getPath(), Uri.fromFile(file)));
            }
        return savedVideos;
    }


    // Getting file name list from memory
    public static List<String> checkFileExistOrNot() {
        // Names only; DownloadVideosTask matches playlist titles against them to decide whether to
        // download or delete.
        List<String> savedVideos = new ArrayList<>();
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Digital Signature";
        File saveVideoFile = new File(root);
        // only mp4 files are listed
        File[] files = saveVideoFile.listFiles(new FileFilter() {
            public boolean accept(File pathname) {

                return pathname.getPath().endsWith(".mp4");
            }
        });

        if (files != null)
            for (File file : files) {
                savedVideos.add(file.getName());
            }
        return savedVideos;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception while pausing is ignored, so onPause always completes.
        try {
            pauseVideo();
        } catch (Exception e) {
        }
    }

    /**
     * Starts MainActivity once the device finishes booting; NEW_TASK is set because the start
     * comes from a receiver, not from an activity.
     */
    public static class startupOnBootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }
    }

    // internet check
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // delete directory and file
    public void bannerTxtClick(View view) {

        try {
            // Deletes each entry directly inside the folder, then the folder itself. A
            // subdirectory that still holds files is not removed, and File.delete reports failure
            // only through its return value, which is ignored here.
            File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Digital Signature");
            if (myDir.isDirectory()) {
                String[] children = myDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(myDir, children[i]).delete();
                }
            }
            myDir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent only after the local wipe; on success the list, counter and player are reset before
        // loadData fetches the playlist again.
        String url = baseUrl + SharedPrefManager.getLocation() + "/cleartext.php?";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    storedVideoList.clear();
                    videoCounter = 0;
                    pauseVideo();
                    // Dropped so that pauseVideo and resumeVideo do nothing until the next video
                    // is prepared.
                    mediaPlayer = null;
                    loadData();
                } catch (Exception e) {
                    Log.e("Error", "video list error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", "onErrorResponse: " + error.getMessage());
                // The files are already deleted, so the playlist is loaded again all the same.
                loadData();
            }
        });
        requestQueue.add(stringRequest);
    }

    //calling active API in background
    private void backgroundActiveApi() {
        // Only one heartbeat runs: the one that an earlier call started is removed.
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {

                // Each tick reports to active.php only while a video is playing, and a successful
                // reply also refreshes the banner. The tick reschedules itself whether or not it
                // sent anything.
                if (videoView.isPlaying()) {
                    String url = baseUrl + SharedPrefManager.getLocation() + "/active.php?";
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            setBannerTxt();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("TAG", "onErrorResponse: " + error.getMessage());
                        }
                    });
                    requestQueue.add(stringRequest);
                }
                handler.postDelayed(this, 120000);
            }
        };
        // The first tick comes 120000 ms, two minutes, after this call.
        handler.postDelayed(runnable, 120000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the heartbeat; onResume does not restart it, so it runs again only when playVideos
        // is next called.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
