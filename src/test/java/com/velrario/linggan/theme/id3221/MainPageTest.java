/*
 * Drives MainPage under Robolectric while a local HTTP server, started from a shell script on port
 * 8321, serves the theme JSON, picture, video and APK. Each test waits in awaitData for the
 * Application's own background load, then launches the page and works its views through clicks,
 * shadow video callbacks and hand-run animations. Tests that go offline clear the active network
 * info; tests that stop the server restart it. The main app is made "installed" by registering its
 * launcher activity with the shadow package manager.
 */
package com.velrario.linggan.theme.id3221;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrario.linggan.app.ThemeApplication;
import com.velrario.linggan.data.ThemeData;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

// MainPage as the launcher starts it, against the theme server stand-in in stubs/
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    /**
     * Must match the toast text the page shows when it finds no connection.
     */
    private static final String NO_NETWORK = "No network connection";

    /**
     * One server process for the whole class; forgetData restarts it if a test left it stopped.
     */
    private static Process server;

    /**
     * Kept so that tests can drive the lifecycle, e.g. pause and resume.
     */
    private ActivityController<MainPage> controller;

    private MainPage page;

    private VideoView pv;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("sh", "stubs/theme-server.sh").inheritIO().start();
        // Connects every 50 ms until the server accepts; after 202 failed attempts, about 10 s,
        // the last IOException is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8321)) {
                return;
            } catch (IOException e) {
                if (tries > 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for exit keeps a following startServer from seeing the old process still on the
        // port.
        server.waitFor();
    }

    // ThemeApplication loads the data at each start; frames come only as the clock moves on
    @Before
    public void awaitData() throws Exception {
        // Frames are held back so that view animations move only when runAnimation drives them.
        ShadowChoreographer.setPaused(true);
        // Robolectric builds the Application anew for each test, so its onCreate load has to
        // finish before the page reads ThemeData.
        await(() -> !ThemeData.noData);
        // Empties the image cache so that cached() only sees images loaded during this test.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @After
    public void forgetData() throws Exception {
        // A test that stopped the server and then failed before starting it again would leave
        // later tests without data.
        if (!server.isAlive()) startServer();
        // Resetting makes the next awaitData wait for a fresh load instead of passing on this
        // test's values.
        ThemeData.noData = true;
        ThemeData.themeVideoInfos = null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Each round runs 20 ms of the main looper, so posted messages such as 3 from loadData get
        // handled, then sleeps 20 ms of real time so background threads can progress; it fails
        // after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void launch() {
        // Launches the page with the launcher's intent; setup() takes it through create, start and
        // resume until it is visible.
        controller = Robolectric.buildActivity(MainPage.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        page = controller.get();
        pv = page.findViewById(R.id.pv);
    }

    private int seen(int id) {
        return page.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private ProgressBar progress(int id) {
        return page.findViewById(id);
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
    }

    private ShadowVideoView video() {
        return shadowOf(pv);
    }

    private void goOffline() {
        // A null active network makes getActiveNetworkInfo return null, which NetConnectUtil reads
        // as offline.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void touchVideo() {
        // A single ACTION_DOWN at (1,1) is all the page needs to toggle play and pause.
        pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void playAndPrepare() {
        tap(R.id.theme_pic);
        // The shadow video view never prepares a real player, so the prepared callback is called
        // by hand.
        video().getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    // what the screen's renderer does with a view's animation: starts it, then lets it end
    private void runAnimation(int id) {
        Animation animation = page.findViewById(id).getAnimation();
        // The first call at the current time starts the animation; the second, 1100 ms later,
        // takes any animation up to that length past its end so its end listener runs.
        animation.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        animation.getTransformation(SystemClock.uptimeMillis() + 1100, new Transformation());
    }

    private static void copy(String stubFile, String path) throws Exception {
        // Files.copy throws FileAlreadyExistsException if the target exists, since no replace
        // option is given.
        Files.copy(new File("stubs/theme-server/" + stubFile).toPath(), new File(path).toPath());
    }

    private static boolean cached(String uri) {
        // Memory cache keys are the image URI followed by "_" and the target size, so a prefix
        // match finds any size.
        return ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(uri + "_"));
    }

    private static Intent awaitStarted() throws Exception {
        Intent[] started = new Intent[1];
        // A one-slot array carries the result out of the lambda; getNextStartedActivity removes
        // the intent it returns.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void installMainApp() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(ThemeApplication.mainApk, ThemeApplication.mainApk + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With the main app's launcher activity registered, the package lookup succeeds and
        // getLaunchIntentForPackage returns an intent.
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void opensWithTheThemeAndItsPictureFromTheServerOrTheSaveFolder() throws Exception {
        // Without the main app the button offers "Download", and the picture comes from the server
        // URL.
        launch();
        assertEquals("Blue Lagoon", text(R.id.title));
        assertEquals("Mei Lin", text(R.id.singer));
        assertEquals("Open Call Themes to set \"Blue Lagoon\" as your call screen.", text(R.id.tips_word));
        assertEquals("Download", text(R.id.tips_buttom));
        assertEquals(INVISIBLE, seen(R.id.tips));
        await(() -> cached("http://127.0.0.1:8321/3221.png"));

        copy("3221.png", ThemeData.themeVideoInfos.getLocalBitPath());
        installMainApp();
        launch();
        assertEquals("Open", text(R.id.tips_buttom));
        await(() -> cached("file://" + ThemeData.themeVideoInfos.getLocalBitPath()));
    }

    @Test
    public void aTapLoadsTheMissingDataOnlineAndShowsNoConnectionOffline() throws Exception {
        // With the server down and the data cleared, a tap on the picture starts a load that
        // fails; the 500 ms sleep gives that thread time to fail.
        stopServer();
        ThemeData.noData = true;
        ThemeData.themeVideoInfos = null;
        launch();
        tap(R.id.theme_pic);
        Thread.sleep(500);
        assertTrue(ThemeData.noData);
        assertEquals("", text(R.id.title));

        startServer();
        // Once the server is back, a tap on the setting button loads the data again and the page
        // fills its texts and picture.
        tap(R.id.setting);
        await(() -> text(R.id.title).equals("Blue Lagoon"));
        assertEquals("Mei Lin", text(R.id.singer));
        assertEquals("Open Call Themes to set \"Blue Lagoon\" as your call screen.", text(R.id.tips_word));
        await(() -> ((ImageView) page.findViewById(R.id.theme_pic)).getDrawable() != null);

        // The data is still there but flagged missing, so the tap goes the load way, which now
        // needs the network.
        ThemeData.noData = true;
        goOffline();
        tap(R.id.theme_pic);
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(video().getVideoURIString());
    }

    @Test
    public void playsTheVideoFromTheServerWhileTheButtonsJumpInTurn() throws Exception {
        launch();
        tap(R.id.theme_pic);
        // With no local video, the page plays the server's URL.
        assertEquals("http://127.0.0.1:8321/3221.mp4", video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(VISIBLE, seen(R.id.preview_wait));
        assertEquals(VISIBLE, seen(R.id.theme_video));

        MediaPlayer player = new MediaPlayer();
        video().getOnPreparedListener().onPrepared(player);
        assertEquals(GONE, seen(R.id.preview_wait));
        // Each button's animation ending sets the next flag in turn, answer then refuse then
        // hangup; the answer button has an animation again afterwards.
        runAnimation(R.id.ring4_answer);
        assertTrue(page.isAnswerJump);
        runAnimation(R.id.ring4_refuse);
        assertTrue(page.isRefuseJump);
        runAnimation(R.id.ring4_hangup);
        assertTrue(page.isHangupJump);
        assertNotNull(page.findViewById(R.id.ring4_answer).getAnimation());

        video().setDuration(1000);
        pv.seekTo(250);
        // MediaPlayer has no getter for this listener, which the page sets on the prepared player,
        // so reflection reads it.
        MediaPlayer.OnBufferingUpdateListener buffered = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffered.onBufferingUpdate(player, 60);
        // Position 250 of 1000 gives 25 percent, and 60 percent buffered gives 60 as the secondary
        // progress.
        assertEquals(25, progress(R.id.player_progress).getProgress());
        assertEquals(60, progress(R.id.player_progress).getSecondaryProgress());
    }

    @Test
    public void offlineItPlaysOnlyTheLocalVideo() throws Exception {
        launch();
        goOffline();
        tap(R.id.theme_pic);
        // Offline with no local video, the page toasts and sets no source.
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(video().getVideoURIString());

        copy("3221.mp4", ThemeData.themeVideoInfos.getLocalUrl());
        playAndPrepare();
        assertEquals(ThemeData.themeVideoInfos.getLocalUrl(), video().getVideoURIString());
        video().setDuration(1000);
        pv.seekTo(500);
        ProgressBar bar = progress(R.id.player_progress);
        // A local file counts as fully buffered: 500 of 1000 gives progress 50 and secondary 100.
        await(() -> bar.getProgress() == 50 && bar.getSecondaryProgress() == 100);
    }

    @Test
    public void touchPausesAndResumesAndLeavingTheScreenKeepsThePosition() {
        launch();
        playAndPrepare();
        touchVideo();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        assertEquals(VISIBLE, seen(R.id.pause));
        // A second touch resumes, and the pause mark is hidden again.
        touchVideo();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals(INVISIBLE, seen(R.id.pause));

        pv.seekTo(700);
        // Leaving the screen pauses the video; the page must remember position 700 itself.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        pv.seekTo(0); // the player starts over once the screen is left
        controller.resume();
        touchVideo();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        // The page seeks back to the saved 700 on resume.
        assertEquals(700, pv.getCurrentPosition());
    }

    @Test
    public void theEndShowsThePictureAndOpensTheTips() {
        launch();
        playAndPrepare();
        // When the video ends, the picture and the tips come back in its place.
        video().getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(GONE, seen(R.id.theme_video));
        assertEquals(VISIBLE, seen(R.id.pause));
        assertEquals(VISIBLE, seen(R.id.theme_pic));
        assertEquals(VISIBLE, seen(R.id.tips));
    }

    @Test
    public void settingOpensTheTipsOnlineAndPauses() {
        launch();
        playAndPrepare();
        tap(R.id.setting);
        assertEquals(VISIBLE, seen(R.id.tips));
        // Opening the tips pauses the video, and a tap on the tips closes them.
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        tap(R.id.tips);
        assertEquals(INVISIBLE, seen(R.id.tips));

        goOffline();
        tap(R.id.setting);
        // Offline the setting button only toasts and leaves the tips closed.
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertEquals(INVISIBLE, seen(R.id.tips));
    }

    @Test
    public void tipsButtonDownloadsTheMainAppAndStartsItsInstaller() throws Exception {
        launch();
        tap(R.id.setting);
        tap(R.id.tips_buttom);
        // Before the download the page writes the theme id "3221" to theme.data in the save
        // folder.
        assertEquals("3221", new String(Files.readAllBytes(new File(ThemeApplication.getSaveFolder() + "theme.data").toPath())));
        assertEquals(GONE, seen(R.id.tips_buttom));
        assertEquals(VISIBLE, seen(R.id.preview_setting_progress_bg));
        Intent install = awaitStarted();
        File apk = new File(ThemeApplication.getDownloadFolder() + "main.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File("stubs/theme-server/main.apk").length(), apk.length());
        // Progress counts bytes, so the full APK length equals the final progress; afterwards the
        // button offers "Open".
        assertEquals(apk.length(), progress(R.id.preview_setting_progress).getProgress());
        assertEquals("Open", text(R.id.tips_buttom));
        assertEquals(VISIBLE, seen(R.id.tips_buttom));
        assertEquals(GONE, seen(R.id.preview_setting_progress_bg));

        // downloaded whole already: straight to the installer, not fetched again
        apk.setLastModified(1000000);
        tap(R.id.tips_buttom);
        assertEquals(Uri.fromFile(apk), awaitStarted().getData());
        // A fresh download would rewrite the file and move its time from the fixed 1000000.
        assertEquals(1000000, apk.lastModified());
    }

    @Test
    public void theTipsStayWhileTheApkDownloads() throws Exception {
        // Port 0 takes any free port on loopback; changing apkUrl after awaitData means the page
        // downloads from this socket instead of the script's server.
        try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ThemeData.apkUrl = "http://127.0.0.1:" + slowServer.getLocalPort() + "/main.apk";
            launch();
            tap(R.id.setting);
            tap(R.id.tips_buttom);
            try (Socket client = slowServer.accept(); OutputStream out = client.getOutputStream()) {
                // Announcing 1000 bytes but sending 100 keeps the download running, with max 1000
                // and progress 100.
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("US-ASCII"));
                out.write(new byte[100]);
                out.flush();
                ProgressBar bar = progress(R.id.preview_setting_progress);
                await(() -> bar.getProgress() == 100 && bar.getMax() == 1000);
                tap(R.id.tips);
                // While the APK downloads, a tap on the tips does not close them.
                assertEquals(VISIBLE, seen(R.id.tips));
            }
        }
    }

    @Test
    public void tipsButtonOpensTheInstalledMainAppAndNeedsTheNetworkToDownload() throws Exception {
        launch();
        goOffline();
        tap(R.id.tips_buttom);
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertEquals(VISIBLE, seen(R.id.tips_buttom));
        // The sleep gives any download thread time to write a file, so its absence means none was
        // started.
        Thread.sleep(300);
        assertFalse(new File(ThemeApplication.getDownloadFolder() + "main.apk").exists());

        installMainApp();
        tap(R.id.tips_buttom);
        // With the main app installed, the button launches it instead of downloading.
        assertEquals(ThemeApplication.mainApk, awaitStarted().getComponent().getPackageName());
    }

    @Test
    public void backClosesAndVolumeKeysChangeTheMusicStream() throws Exception {
        launch();
        AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume key moves the music stream by one step: 5 → 6, then 6 → 5 → 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> page.isFinishing());
    }

    @Test
    public void analyticsDeclinesWithoutAnAppKeyAndTheScreenGoesOn() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured to see the analytics library's log line.
        System.setErr(new PrintStream(printed, true));
        try {
            launch();
            await(() -> printed.toString().contains("Appkey is null or empty"));
            printed.reset();
            // The message comes again on resume, so the library is called there too.
            controller.pause().resume();
            await(() -> printed.toString().contains("Appkey is null or empty"));
        } finally {
            System.setErr(stderr);
        }
        tap(R.id.theme_pic);
        // Despite the refused analytics, a tap on the picture still starts the video.
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }
}
