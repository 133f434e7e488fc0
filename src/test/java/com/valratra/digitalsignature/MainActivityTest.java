/*
 * Tests MainActivity as Android starts it under Robolectric, against a ContentServer that the
 * static initializer starts on a fresh temporary folder and whose address goes into the
 * digitalsignature.baseUrl property. Each test first builds its world: location() writes a
 * location's playlist, banner and videos on the server side, localVideos() fills the device's
 * Downloads folder, and stored() sets the saved location and date. It then starts the activity and
 * checks views, files, toasts and the server's request log. Replies arrive on real threads, so
 * waitFor polls while running the main looper, and advance moves the looper's clock to fire
 * timers.
 */
package com.valratra.digitalsignature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.volley.NetworkDispatcher;
import com.valratra.digitalsignature.model.VideoModel;

import stubs.ContentServer;

/** The jobs of MainActivity, started as Android starts it, against stubs/ContentServer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each request the server handles adds a line "<name> <location>", for example "videostatus
     * shop7" for /shop7/videostatus.php, so tests read from here which calls the app made.
     */
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Must stay below serverLog: static fields initialize in text order, and startServer would
     * otherwise hand a null stream to its PrintStream and fail.
     */
    private static final Path content = startServer();

    private static Path startServer() {
        try {
            // The folder is never cleared, so locations written by earlier tests remain for later
            // ones; each test uses location names of its own.
            Path folder = Files.createTempDirectory("content");
            // Port 0 lets the JDK choose a free port, which port() reads back for the base URL.
            ContentServer server = new ContentServer(folder, 0, new PrintStream(serverLog, true));
            System.setProperty("digitalsignature.baseUrl", "http://localhost:" + server.port() + "/");
            return folder;
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is rethrown
            // unchecked and initialization of the class fails.
            throw new IllegalStateException(e);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // SharedPrefManager keeps its preferences in a static field, as a process would.
        Field prefs = SharedPrefManager.class.getDeclaredField("mSharedPref");
        // Setting the static field to null before init drops what the previous test left in it.
        // locationAndDateEnteredOnceSurviveARestart also calls this method partway through, where
        // it acts as a restart.
        prefs.setAccessible(true);
        prefs.set(null, null);
        SharedPrefManager.init(app);
        // Clearing the log here makes the contains() and count checks see only this test's
        // requests.
        serverLog.reset();
    }

    private static String log() {
        return serverLog.toString();
    }

    /** A location on the stub server: its banner, and playlist lines whose titles get a video each. */
    private static void location(String name, String banner, String... playlist) throws IOException {
        // createDirectories also creates <content>/<name>. Calling location again with the same
        // name rewrites the playlist and banner but leaves earlier videos in place.
        Path videos = Files.createDirectories(content.resolve(name).resolve("videos"));
        Files.write(content.resolve(name).resolve("playlist.txt"), List.of(playlist));
        Files.writeString(content.resolve(name).resolve("banner.txt"), banner);
        for (String line : playlist) {
            // split(" ")[1] takes the title after the status word. A line without a space would
            // throw. "new ../escape.mp4" writes <content>/sync/escape.mp4, beside videos rather
            // than inside it.
            Files.writeString(videos.resolve(line.split(" ")[1]), "video " + line);
        }
    }

    private static File folder() {
        // This is the Downloads subfolder that localVideos fills and that the sync tests inspect.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Digital Signature");
    }

    private static void localVideos(String... titles) throws IOException {
        folder().mkdirs();
        for (String title : titles) {
            // The body "local <title>" differs from the server's "video <line>", so a local file
            // that a download overwrote can be told apart.
            Files.writeString(new File(folder(), title).toPath(), "local " + title);
        }
    }

    private static String today() {
        // Formatted in the default time zone as yyyy-MM-dd, the form the stored dates are compared
        // in. The "2000-01-01" used elsewhere is never today, so the app sees a stored day that
        // differs from the current one.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static void stored(String location, String date) {
        SharedPrefManager.storeLocation(location);
        SharedPrefManager.storeDate(date);
    }

    private void offline() {
        // Changes only what ConnectivityManager reports as the active network. Sockets still reach
        // the stub server, and the heartbeat test relies on that.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static boolean locationDialogShown() {
        // ProgressDialog derives from android.app.AlertDialog, not the androidx class, so the sync
        // progress dialog never counts here. getShownDialogs keeps every dialog since the last
        // ShadowDialog reset.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog);
    }

    private static ActivityController<MainActivity> start() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // fully on screen.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets real replies and downloads arrive and runs what they post to the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds of real time. The loop ends as soon as
        // done holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that is never reached fails the test
        // instead of letting it pass.
        assertTrue(done.getAsBoolean());
    }

    private static void advance(Duration time) {
        // Runs every main-looper task due within the given time without real waiting. Replies to
        // requests those tasks send still need waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static VideoView videoView(MainActivity activity) {
        return activity.findViewById(R.id.video_view);
    }

    private static String playing(MainActivity activity) {
        // This is the URI string last given to the VideoView, or null before any was given, which
        // is why the reload test checks for null first.
        return shadowOf(videoView(activity)).getVideoURIString();
    }

    private static String uri(int index) {
        // Indexes MainActivity's static video list, so uri(0) is whatever that list holds first,
        // not necessarily the first file written.
        return MainActivity.getVideoList().get(index).getVideoUri().toString();
    }

    private static MediaPlayer preparedPlayer(MainActivity activity) throws IOException {
        // ShadowMediaPlayer needs media info for a data source before prepare succeeds, so this
        // registers a 60-second clip under the name "clip".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        player.start();
        // Calling the VideoView's prepared listener by hand gives the activity a player that is
        // already STARTED and whose state the shadow tracks, so later pause and start calls can be
        // checked on it.
        shadowOf(videoView(activity)).getOnPreparedListener().onPrepared(player);
        return player;
    }

    @Test
    public void startShowsVideoAndBannerFullScreenWithoutTitleBar() {
        offline();
        MainActivity activity = start().get();
        assertNotNull(videoView(activity));
        assertTrue(activity.findViewById(R.id.txt_banner) instanceof TextView);
        // FLAG_FULLSCREEN is tested as a single bit, so other window flags may be set too.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNull(activity.getSupportActionBar());
    }

    @Test
    public void firstRunAsksForLocationUntilTheServerAnswers() throws Exception {
        // "shop7" exists on the server but "nowhere" does not, and the handler answers that
        // location with 404.
        location("shop7", "", "new s.mp4");
        MainActivity activity = start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText field = dialog.findViewById(R.id.ed_location);
        Button button = dialog.findViewById(R.id.btn_continue);
        View progress = dialog.findViewById(R.id.progress_bar);

        button.performClick();
        assertEquals("Please enter your location", ShadowToast.getTextOfLatestToast());

        // The location is stored before the server answers, even one the server does not know.
        // While the request is out, the button stays disabled and the progress bar stays shown.
        field.setText("  nowhere ");
        button.performClick();
        assertEquals("nowhere", SharedPrefManager.getLocation());
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The 404 for "nowhere" re-enables the button, and that is what waitFor polls for.
        waitFor(button::isEnabled);
        assertEquals("Something went wrong. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(dialog.isShowing());

        field.setText("shop7");
        button.performClick();
        waitFor(() -> !dialog.isShowing());
        // The dialog has closed, and shop7's playlist has been requested, which the log shows as
        // "videostatus shop7".
        assertTrue(log().contains("videostatus shop7"));
        waitFor(() -> videoView(activity).isPlaying());
    }

    @Test
    public void playlistSyncDownloadsNewDeletesOldAndSkipsTitlesOutsideTheFolder() throws Exception {
        location("empty", "");
        // An old stored date makes this start sync. The playlist is empty, so the server answers
        // "[]", and the banner text is empty too.
        stored("empty", "2000-01-01");
        TextView empty = start().get().findViewById(R.id.txt_banner);
        waitFor(() -> empty.getVisibility() == View.GONE);
        // Waits 200 ms more so that any repeated playlist request has time to reach the log before
        // it is counted.
        Thread.sleep(200);
        assertEquals(1, log().lines().filter("videostatus empty"::equals).count()); // an empty folder after a sync asks no more

        // One line for each case: a new file, a title that climbs out of videos, a deletion and an
        // unchanged file.
        location("sync", "Sale today", "new a.mp4", "new ../escape.mp4", "delete old.mp4", "same kept.mp4");
        localVideos("old.mp4", "kept.mp4");
        stored("sync", "2000-01-01");
        MainActivity activity = start().get();

        // The stored date turns to today once the sync has finished, so this waits for the whole
        // sync.
        waitFor(() -> today().equals(SharedPrefManager.getStoreDate()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        // The file holds the server's "video <line>" body, so it was downloaded and was not
        // written by localVideos.
        assertEquals("video new a.mp4", Files.readString(new File(folder(), "a.mp4").toPath()));
        assertFalse(new File(folder(), "old.mp4").exists());
        assertTrue(new File(folder(), "kept.mp4").exists());
        // The ../ title must neither land beside the Downloads folder nor be requested from the
        // server at all.
        assertFalse(new File(folder().getParentFile(), "escape.mp4").exists());
        assertFalse(log().contains("escape"));
        assertTrue(videoView(activity).isPlaying());
        TextView banner = activity.findViewById(R.id.txt_banner);
        waitFor(() -> banner.getText().toString().equals("Sale today"));
    }

    @Test
    public void playbackLoopsOnCompletionSkipsOnErrorAndTapTogglesPause() throws Exception {
        localVideos("one.mp4", "two.mp4");
        offline();
        MainActivity activity = start().get();
        ShadowVideoView video = shadowOf(videoView(activity));
        assertEquals(uri(0), playing(activity));
        assertTrue(videoView(activity).isPlaying());

        // The listeners are called directly with a null player, so they must work without the
        // MediaPlayer argument. Completion moves on one file and wraps around: 0 to 1, then back
        // to 0.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(uri(1), playing(activity));
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(uri(0), playing(activity));

        video.getOnErrorListener().onError(null, 0, 0);
        assertEquals(uri(1), playing(activity));
        video.getOnErrorListener().onError(null, 0, 0);
        assertEquals(uri(1), playing(activity));

        // Each tap on the VideoView flips it between paused and playing.
        videoView(activity).performClick();
        assertFalse(videoView(activity).isPlaying());
        videoView(activity).performClick();
        assertTrue(videoView(activity).isPlaying());
    }

    @Test
    public void bannerShowsTextHidesWhenEmptyAndStaysOnError() throws Exception {
        // Three cases follow: a banner with text, an empty banner, and "missing", a location the
        // server answers with 404.
        location("lit", "Open until 9");
        location("dark", "");
        localVideos("clip.mp4");
        stored("lit", today());
        TextView banner = start().get().findViewById(R.id.txt_banner);
        waitFor(() -> banner.getText().toString().equals("Open until 9"));
        assertEquals(View.VISIBLE, banner.getVisibility());

        stored("dark", today());
        TextView hidden = start().get().findViewById(R.id.txt_banner);
        waitFor(() -> hidden.getVisibility() == View.GONE);

        stored("missing", today());
        TextView kept = start().get().findViewById(R.id.txt_banner);
        // The failure shows only as an "onErrorResponse" entry logged under the tag "TAG".
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.startsWith("onErrorResponse")));
        assertEquals(View.VISIBLE, kept.getVisibility());
    }

    @Test
    public void heartbeatEveryTwoMinutesRefreshesBannerUntilStop() throws Exception {
        location("beat", "first");
        localVideos("loop.mp4");
        stored("beat", today());
        ActivityController<MainActivity> controller = start();
        TextView banner = controller.get().findViewById(R.id.txt_banner);
        waitFor(() -> banner.getText().toString().equals("first"));
        // Volley starts NetworkDispatcher threads for each RequestQueue it starts. An unchanged
        // count after the heartbeat shows that no new queue was started for it.
        long volleyThreads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();

        Files.writeString(content.resolve("beat/banner.txt"), "second");
        offline(); // keeps the one-minute reload out of this test
        // Two minutes is one heartbeat period. The heartbeat appears in the log as "active beat",
        // for /beat/active.php.
        advance(Duration.ofMinutes(2));
        waitFor(() -> banner.getText().toString().equals("second"));
        assertTrue(log().contains("active beat"));
        assertEquals(volleyThreads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());

        controller.pause().stop();
        serverLog.reset();
        // After stop, four minutes would cover two periods. The 300 ms sleep gives any request
        // sent anyway time to reach the log.
        advance(Duration.ofMinutes(4));
        Thread.sleep(300);
        assertFalse(log().contains("active beat"));
    }

    @Test
    public void sameDayPlaysLocalVideosAndAnotherDayAsksThePlaylist() throws Exception {
        location("day", "", "new fresh.mp4");
        localVideos("local.mp4");
        stored("day", today());
        MainActivity activity = start().get();
        // On a same-day start, local.mp4 plays at once, before anything comes back from the
        // server.
        assertTrue(playing(activity).endsWith("local.mp4"));
        waitFor(() -> log().contains("showbanner day"));
        assertFalse(log().contains("videostatus day"));

        // With an old date and the location still stored, the next start fetches the playlist
        // without showing the location dialog.
        SharedPrefManager.storeDate("2000-01-01");
        start();
        waitFor(() -> today().equals(SharedPrefManager.getStoreDate()));
        assertTrue(log().contains("videostatus day"));
        assertFalse(locationDialogShown());
    }

    @Test
    public void offlineStartToastsAndPlaysTheFolder() throws Exception {
        localVideos("only.mp4");
        offline();
        MainActivity activity = start().get();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(uri(0), playing(activity));
        assertTrue(videoView(activity).isPlaying());
    }

    @Test
    public void oneMinuteAfterStartTheFolderIsWipedAndReloaded() throws Exception {
        location("reload", "", "new fresh.mp4");
        localVideos("stale.mp4");
        stored("reload", today());
        MainActivity activity = start().get();
        // The running player lets the pause during the reload be seen through its shadow state.
        MediaPlayer player = preparedPlayer(activity);

        // A minute after start, stale.mp4 is deleted and cleartext.php is requested for the
        // location.
        advance(Duration.ofMinutes(1));
        assertFalse(new File(folder(), "stale.mp4").exists());
        waitFor(() -> log().contains("cleartext reload"));
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);
        shadowOf(videoView(activity)).getOnCompletionListener().onCompletion(player); // the old video ends
        waitFor(() -> playing(activity).endsWith("fresh.mp4"));
        assertTrue(log().contains("videostatus reload"));
    }

    @Test
    public void reloadAlsoRunsWhenNoSyncHasPlayedYetOrTheClearFails() throws Exception {
        stored("late", "2000-01-01"); // the first sync fails: the server lists the location later
        MainActivity activity = start().get();
        // A toast count of 1 marks the failed first sync. ShadowToast's count keeps running across
        // both starts in this test.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        location("late", "", "new late.mp4");
        advance(Duration.ofMinutes(1));
        // The null check comes first because nothing has been set on the VideoView until the
        // reload succeeds.
        waitFor(() -> playing(activity) != null && playing(activity).endsWith("late.mp4"));

        localVideos("gone.mp4");
        stored("gone", today()); // a location the server has dropped: cleartext.php fails
        start();
        advance(Duration.ofMinutes(1));
        waitFor(() -> ShadowToast.shownToastCount() == 2); // the playlist is asked again
    }

    @Test
    public void afterFourHoursProcessPhoenixRestartsTheLauncherActivity() {
        offline();
        start();
        // 240 minutes is four hours. ProcessPhoenix restarts the app by starting its
        // PhoenixActivity, with the intents to relaunch in the "phoenix_restart_intents" extra.
        advance(Duration.ofMinutes(240));
        Intent rebirth = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", rebirth.getComponent().getClassName());
        List<Intent> restart = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(MainActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    @Test
    public void menuKeyOpensSystemSettings() {
        offline();
        MainActivity activity = start().get();
        // onKeyDown returns true to show that the menu key was handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void playbackPausesOnPauseAndResumesOnResume() throws Exception {
        localVideos("clip.mp4");
        offline();
        ActivityController<MainActivity> controller = start();
        MediaPlayer player = preparedPlayer(controller.get());
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void bootCompletedStartsMainActivityInANewTask() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches receivers only once idle() runs the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void locationAndDateEnteredOnceSurviveARestart() throws Exception {
        location("kept", "", "new k.mp4");
        start();
        // There is no stored location yet, so the latest dialog is the location dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_location)).setText("kept");
        dialog.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> today().equals(SharedPrefManager.getStoreDate()));

        // newProcess drops SharedPrefManager's static state as a new process would, while
        // Robolectric keeps the saved preferences for the rest of the test. The two resets make
        // the checks below see only the second start.
        newProcess();
        ShadowDialog.reset();
        serverLog.reset();
        MainActivity activity = start().get();
        assertEquals("kept", SharedPrefManager.getLocation());
        assertTrue(playing(activity).endsWith("k.mp4"));
        waitFor(() -> log().contains("showbanner kept"));
        assertFalse(log().contains("videostatus kept"));
        assertFalse(locationDialogShown());
    }
}
