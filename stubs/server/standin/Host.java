// Stand-in for the device around the app: the host's part that PROJECT.md names, under Robolectric.
// It starts the stand-in server on a copy of its data, points the JVM proxy at it (so the app's
// .example hosts reach it), gives the installed package a signing certificate and Picasso's
// content provider (Robolectric creates no provider), and moves the main looper's clock.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    /** A self-signed certificate's bytes stand for the package's signing certificate. */
    public static final String CERTIFICATE = "308201a53082010ea003020102020101300d06092a864886f70d01010b0500";

    private static StandInServer server;
    private static Path data;
    private static Service service;
    private static android.os.IBinder binder;
    private static final java.util.List<android.content.ServiceConnection> connected = new java.util.ArrayList<>();

    private Host() {
    }

    /** Starts the server once per JVM on a fresh copy of stubs/server/data; returns that copy. */
    public static Path startServer() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("standin");
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = data.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
            server = new StandInServer(data).start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return data;
    }

    /** The device: the package's signature and Picasso's content provider. */
    public static void setUpDevice() {
        service = null;
        connected.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * The system's part for a service of the app: creates it, binds clients to it, lists it as
     * running and hands it each startService intent as the clock moves.
     */
    public static <T extends Service> T createService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T created = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        // Connections are made by step(), after the start that came before them, as a device does.
        shadowOf(app).declareComponentUnbindable(name);
        binder = created.onBind(new Intent());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        service = created;
        return created;
    }

    /** Moves the main looper's clock by ms in 100 ms steps, letting other threads answer between. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) step();
    }

    /** Moves the clock until the condition holds, at most maxMs; returns whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) step();
        return condition.getAsBoolean();
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (service != null) {
            for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service.onStartCommand(start, 0, 1);
            }
            for (android.content.ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
                if (!connected.contains(c)) {
                    connected.add(c);
                    c.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), binder);
                }
            }
        }
    }
}
