package nl.renmelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.auth0.android.lock.LockActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.CloudHost;
import stubs.server.LocalServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs tests under Robolectric with the local servers of stubs/ up, once per JVM: the servers'
 * classes stay outside the sandbox, so tests see the same servers the app talks to.
 */
public class LocalServersRunner extends RobolectricTestRunner {

    public LocalServersRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            LocalServers.start(freshCloud());
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Each test starts like a new process: the app's singletons (and the local broadcasts) of an
     * earlier test are dropped before the application is created. The phone's clock shows now
     * (Robolectric's starts in 1970), so "today" is today.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        dropSingletons(sandbox.getRobolectricClassLoader());
        sandbox.getRobolectricClassLoader().loadClass("android.os.SystemClock")
                .getMethod("setCurrentTimeMillis", long.class).invoke(null, System.currentTimeMillis());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Inside a test: the app as a new process finds it, its singletons gone while its files and
     * preferences stay; start its activities again after this.
     */
    public static void newProcess() throws ReflectiveOperationException {
        dropSingletons(Thread.currentThread().getContextClassLoader());
    }

    private static void dropSingletons(ClassLoader loader) throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            Class<?> singleton = loader.loadClass(name);
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static final String[] SINGLETONS = {
            "nl.renmelix.data.CommonDataManager", "nl.renmelix.data.DataManager", "nl.renmelix.data.LiveDataManager",
            "nl.renmelix.data.PoolDataManager", "nl.renmelix.data.SchemaDataManager", "nl.renmelix.data.TeamsManager",
            "nl.renmelix.data.UserManager", "nl.renmelix.wk2014_base.AdManager",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager"};

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server").build();
    }

    /**
     * A new copy of stubs/cloud that tests may change, served from now on.
     */
    public static File freshCloud() throws IOException {
        Path source = new File(System.getProperty("stubs.dir", "stubs"), "cloud").toPath();
        Path copy = Files.createTempDirectory("cloud");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file).toString()));
            }
        }
        CloudHost.setRoot(copy.toFile());
        return copy.toFile();
    }

    /**
     * Runs the main looper until the condition holds; the app's network answers arrive there.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
        idle(20);
    }

    /**
     * Starts the app's launcher activity as the phone's home screen does.
     */
    public static Activity startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, launcher).setup().get();
    }

    /**
     * Signs in on the sign-in stand-in's screen, which the given activity has just started.
     */
    public static void signIn(Activity from, String name) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
    }

    /**
     * The texts a user sees on the screen of the activity, top to bottom.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        addTexts(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper for a while, e.g. for images to arrive.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
