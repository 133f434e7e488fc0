/*
 * Runs the whole app once under Robolectric for a person to watch; it asserts nothing. It starts
 * ContentServer on a free port over stubs/content, puts that address in the
 * digitalsignature.baseUrl property, builds MainActivity, and fills in and confirms the location
 * dialog if one is showing. Then, once per app minute, it moves the main looper's clock forward,
 * gives network threads real time to reply, and prints the banner, the download folder, the
 * playing file and the latest toast.
 */
package com.valratra.digitalsignature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import stubs.ContentServer;

/**
 * Starts the app as Android's launcher would, with Robolectric as its host and stubs/ContentServer
 * over stubs/content as its server, and prints what a user would see each minute of the app's clock:
 * mvn -q test -Dtest=Launcher -Dlocation=shop1 [-Dminutes=3]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        // Port 0 lets the JDK choose any free port, which port() reads back; each request the
        // server handles is logged to standard output.
        ContentServer server = new ContentServer(Paths.get("stubs/content"), 0, System.out);
        System.setProperty("digitalsignature.baseUrl", "http://localhost:" + server.port() + "/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            String location = System.getProperty("location", "shop1");
            System.out.println("location dialog shows; typing " + location + " and pressing Continue");
            ((EditText) dialog.findViewById(R.id.ed_location)).setText(location);
            dialog.findViewById(R.id.btn_continue).performClick();
        }
        // Runs minutes + 1 times because minute 0 reports the state right after start: with
        // -Dminutes=3 it prints minutes 0, 1, 2 and 3.
        for (int minute = 0; minute <= Integer.getInteger("minutes", 3); minute++) {
            if (minute > 0) {
                // idleFor moves the paused main looper's clock one minute forward and runs every
                // task that falls due, so timers fire with no real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            }
            // Ten rounds of 100 ms give about one second of real time, and each idle() runs what
            // network threads posted meanwhile.
            for (int i = 0; i < 10; i++) { // real replies and downloads arrive meanwhile
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView banner = activity.findViewById(R.id.txt_banner);
            VideoView video = activity.findViewById(R.id.video_view);
            String[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Digital Signature").list();
            System.out.printf("[minute %d] banner: \"%s\" (%s) | folder: %s | playing: %s | toast: %s%n", minute,
                    banner.getText(), banner.getVisibility() == View.VISIBLE ? "shown" : "hidden",
                    files == null ? "[]" : Arrays.toString(files),
                    video.isPlaying() ? shadowOf(video).getVideoURIString().replaceAll(".*/", "") : "nothing",
                    ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : "none");
        }
    }
}
