/*
 * Base class for the Robolectric tests. Before each test it starts the server that Host provides,
 * sets up the device, and resets the app's static fields and singletons, so nothing from an
 * earlier test in the same process leaks in. After each test it destroys any player left running
 * and writes back every data file the test changed. Subclasses use app and data together with
 * helpers for preferences, launching, following a started activity and advancing the clock.
 */
package com.zenromex.violonvaguitar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Cache.DBAdapter;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.AppBrainManager;
import com.zenromex.violonvaguitar.Utils.AudioCatch;
import com.zenromex.violonvaguitar.Utils.SharedManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/**
 * Runs each test on the host (Robolectric with the stand-in server), with the app's process-wide
 * state as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    protected Application app;
    /**
     * Root of the served data files, as returned by Host.startServer(); setData and the download
     * helpers resolve paths under it.
     */
    protected Path data;
    /**
     * Original bytes of each data file a test rewrote, keyed by path, so that tearDownHost can put
     * them back.
     */
    private final Map<Path, byte[]> changed = new HashMap<>();

    @Before
    public void setUpHost() throws Exception {
        data = Host.startServer();
        Host.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        // A fixed default locale, so that default-locale formatting does not depend on the machine
        // running the tests.
        Locale.setDefault(Locale.US);
        MyActivity.ad = null;
        MyActivity.adMobManager = null;
        MyActivity.appBrainManager = null;
        MyActivity.player = null;
        AudioCatch.simpleCache = null;
        // The database name goes back to its default in case a test pointed it elsewhere.
        DBAdapter.DATABASE_NAME = "music_db";
        // These fields are private, so they are reset through reflection.
        setStatic(MyActivity.class, "serviceBound", false);
        setStatic(PlayActivity.class, "lang", null);
        setStatic(DBAdapter.class, "mInstance", null);
        setStatic(AdMobManager.class, "mInstance", null);
        setStatic(AppBrainManager.class, "mInstance", null);
        // FileProvider keeps each authority's folders, and each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be allowed before the map can be read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDownHost() throws Exception {
        // A player left from the test is destroyed so it does not keep playing into the next test.
        if (MyActivity.player != null) MyActivity.player.onDestroy();
        // Runs after every test, including failed ones, so the data folder is back to its first
        // content.
        for (Map.Entry<Path, byte[]> e : changed.entrySet()) Files.write(e.getKey(), e.getValue());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Changes a stand-in data file for this test only. */
    protected void setData(String file, String text) throws Exception {
        Path path = data.resolve(file);
        // putIfAbsent keeps the first copy, so a file written twice in one test is still restored
        // to its content from before the test.
        changed.putIfAbsent(path, Files.readAllBytes(path));
        Files.write(path, text.getBytes("UTF-8"));
    }

    protected SharedManager shared() {
        // A new SharedManager per call over the same app context, so tests read what the
        // activities wrote.
        return new SharedManager(app);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the app started last, which the test then opens as the system would. */
    protected Activity follow() throws Exception {
        // Takes the next started intent off the shadow queue and launches its target class with
        // that same intent, so the extras reach the new activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static void idle(long ms) {
        Host.idle(ms);
    }
}
