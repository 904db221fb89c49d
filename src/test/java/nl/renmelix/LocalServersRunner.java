package nl.renmelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.lock.LockActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.data.UserManager;
import nl.renmelix.wk2014_base.PoolSchemaActivity;
import nl.renmelix.wk2014_base.R;
import stubs.server.CloudHost;
import stubs.server.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs tests under Robolectric with the local servers of stubs/ up, once per JVM: the servers'
 * classes stay outside the sandbox, so tests see the same servers the app talks to.
 */
public class LocalServersRunner extends RobolectricTestRunner {

    /**
     * The phone's time as each test starts, inside the calendar of the data in stubs/cloud.
     */
    public static final Instant PHONE_TIME = Instant.parse("2026-12-18T12:00:00Z");

    /**
     * The code that reads the clock where the phone's clock is meant: the app and its Volley cache.
     */
    private static final String[] ON_THE_PHONE_CLOCK = {"nl.renmelix.", "com.android.volley."};

    private static final Injector INJECTOR = defaultInjector().bind(ClassInstrumentor.class, PhoneClockInstrumentor.class).build();

    public LocalServersRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
        try {
            LocalServers.start(freshCloud());
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    /**
     * Each test starts like a new process: the app's singletons (and the local broadcasts) of an
     * earlier test are dropped before the application is created. The phone's clock shows
     * PHONE_TIME (Robolectric's starts in 1970) and moves only as the main looper does.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        dropSingletons(sandbox.getRobolectricClassLoader());
        sandbox.getRobolectricClassLoader().loadClass("android.os.SystemClock")
                .getMethod("setCurrentTimeMillis", long.class).invoke(null, PHONE_TIME.toEpochMilli());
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

    /**
     * The tests themselves (the classes right in nl.renmelix) keep the JVM's clock for their waits.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server").setDoNotInstrumentClassRegex("nl\\.renmelix\\.[^.]*");
        Stream.of(ON_THE_PHONE_CLOCK).forEach(config::addInstrumentedPackage);
        return config.build();
    }

    /**
     * Has the app and Volley read the phone's clock where they read the JVM's, as on a phone:
     * Robolectric turns only the Android framework's System.currentTimeMillis() to it.
     */
    public static class PhoneClockInstrumentor extends ClassInstrumentor {
        @Override
        public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider nodes) {
            if (Stream.of(ON_THE_PHONE_CLOCK).noneMatch(details.getName()::startsWith)) {
                return super.instrument(details, config, nodes);
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            new ClassReader(details.getClassBytes()).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                            if (owner.equals("java/lang/System") && name.equals("currentTimeMillis")) {
                                phoneTime();
                            } else if (owner.equals("java/util/Date") && name.equals("<init>") && descriptor.equals("()V")) {
                                phoneTime();
                                super.visitMethodInsn(opcode, owner, name, "(J)V", false);
                            } else {
                                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                                if (owner.equals("java/util/Calendar") && name.equals("getInstance")) {
                                    super.visitInsn(Opcodes.DUP);
                                    phoneTime();
                                    super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, "setTimeInMillis", "(J)V", false);
                                }
                            }
                        }

                        private void phoneTime() {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "org/robolectric/shadows/ShadowSystem", "currentTimeMillis", "()J", false);
                        }
                    };
                }
            }, 0);
            return writer.toByteArray();
        }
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
     * Signs in from the app's start on the pool tab, through the given button of it.
     */
    public static PoolSchemaActivity signedInOnPoolTab(String name, int button) throws Exception {
        Activity launcher = startLauncher();
        ((BottomNavigationView) launcher.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_pool);
        PoolSchemaActivity pool = started(launcher, PoolSchemaActivity.class);
        pool.findViewById(button).performClick();
        signIn(pool, name);
        waitFor("the sign-in", () -> UserManager.getInstance().getMemberPools() != null);
        return pool;
    }

    /**
     * Clicks the view and continues to the screen it starts.
     */
    public static <A extends Activity> A open(View view, Activity from, Class<A> screen) {
        view.performClick();
        return started(from, screen);
    }

    /**
     * Waits for the activity to start the screen and continues to it.
     */
    public static <A extends Activity> A started(Activity from, Class<A> screen) {
        Intent[] intent = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent[0]).setup().get();
    }

    /**
     * Picks a PNG written here in the system's picker, then crops it on the crop screen.
     */
    public static void pickAndCropImage(Activity editor) throws IOException {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.floating_edit_action_button).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        Intent cropping = shadowOf(editor).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(editor).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /**
     * A call of the local pool server as the user, known by the sign-in stand-in's token.
     */
    public static HttpURLConnection poolServer(String user, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(POOL_SERVER + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer local-auth:" + URLEncoder.encode(user, "UTF-8"));
        return connection;
    }

    public static Map<?, ?> postToPoolServer(String user, String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = poolServer(user, path);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        }
    }

    public static final String POOL_SERVER = "https://127.0.0.1:8444";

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
     * The items of a list's adapter, top to bottom.
     */
    public static List<ItemDataProvider> items(RecyclerView list) {
        AbstractRecycleAdapter<?, ?> adapter = (AbstractRecycleAdapter<?, ?>) list.getAdapter();
        List<ItemDataProvider> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add((ItemDataProvider) adapter.getItem(i));
        }
        return items;
    }

    /**
     * The object written to a parcel and created from it again, as saved state brings it back.
     */
    public static Object throughParcel(Parcelable object, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * Ages a fetched live file past the ten seconds the app keeps it, on the phone's clock that
     * the app and its Volley cache read.
     */
    public static void waitForTheLiveFileToAge() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /**
     * Runs the main looper for a while, e.g. for images to arrive: the time passes on the JVM's
     * clock and on the phone's.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long phoneEnd = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < phoneEnd);
    }
}
