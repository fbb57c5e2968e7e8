/*
 * Robolectric tests of how visual experiment changes reach the screen: a variant's text, colour
 * and image changes are applied to views of a resumed activity, images are fetched and cached,
 * drawables are wrapped and unwrapped, and queued actions reach only the current activity. Most
 * tests start the SDK through StartedSdk, which the After method stops, and take its tracker from
 * the manager's listeners; the screen-filter test builds its own tracker with newTracker. A change
 * addresses a view by a path taken from a scratch view tree, and its binding is registered in the
 * tracker's property registry before the change is loaded. The work crosses threads, so tests idle
 * the main looper by hand, drain the serial executor so deferred refreshes run, and poll with a
 * five-second limit.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.*;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Carries the annotation the screen filter looks for; the screen-filter test expects only this
     * activity's view to change when the tracker filters activities.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends Activity {
    }

    /**
     * Aliases for the override rules, passed to every variant, setting and experiment that
     * config() builds.
     */
    private static final TargetingRules T = TargetingRules.OVERRIDE;
    private static final VisibilityRules S = VisibilityRules.OVERRIDE;

    /**
     * Runs after every test, whether or not it started the SDK, so the next test's
     * StartedSdk.start begins from a stopped SDK.
     */
    @After
    public void stop() throws Exception {
        StartedSdk.stop();
    }

    /** The screen tracker that Apptimize.setup built, found as the manager's config-change listener. */
    private static ScreenTracker startedTracker() {
        // StartedSdk.start is called here, so any test using this also starts the SDK; the first
        // ConfigChangeListener among the manager's experiment listeners supplies the tracker.
        for (ExperimentChangeListener listener : StartedSdk.start(RuntimeEnvironment.getApplication()).getManager().experimentListeners) {
            if (listener instanceof ConfigChangeListener) {
                return ((ConfigChangeListener) listener).tracker;
            }
        }
        // Reached only when no listener on the manager is a ConfigChangeListener, which fails the
        // test.
        throw new AssertionError("no screen tracker");
    }

    /** A screen tracker as SdkInitializer makes it, on a real experiment manager with empty stores. */
    static ScreenTracker newTracker(boolean filterActivities) {
        Application app = RuntimeEnvironment.getApplication();
        ErrorReporter reporter = new ErrorReporter();
        ConfigContext config = new ConfigContext(reporter, new TimerFactory(), new ApptimizeController(reporter));
        // Builds the manager directly, without starting the SDK; its state, payload, snapshot and
        // cache stores each get a database of their own name on the test application.
        ExperimentManager manager = new ExperimentManager(new StateStore(new DatabaseProvider(app, "state"), config, false),
                new EventLog(config.getClock(), null, "user"), new PayloadStore(new DatabaseProvider(app, "payload"), config),
                new MetricsRecorder(), new PrefixedAttributes(), new AttributeResolver(),
                new DataProvider(null, ExecutorHolder.threadPool, new TaskExecutor(ExecutorHolder.singleExecutor), null),
                new EnrollmentStore(config.getClock()), null, null, null, null, null, "key", "env", "user",
                new HashMap<String, Object>(), new HashMap<String, Object>(), new DatabaseProvider(app, "snapshot"),
                new DatabaseProvider(app, "cache"), new RunnableDispatcher(),
                new UploadScheduler(null, ExecutorHolder.scheduler, 1000), app, config, new ConfigState(config, "s"), false, false);
        // filterActivities is passed straight to the tracker; the screen-filter test passes true
        // and expects only the annotated activity to change.
        return new ScreenTracker(app.getClassLoader(), null, null, config, manager, new ActivityDispatcher(),
                new ImageLoader(app), filterActivities);
    }

    /**
     * Checks done, sleeps 5 ms so background threads can progress, then runs the main looper's
     * posted work, failing the test once five seconds pass without done turning true.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Replaces the activity's content with one TextView reading "before", so a later "after" shows
     * that a change arrived.
     */
    private static TextView show(Activity activity) throws Exception {
        TextView view = new TextView(activity);
        view.setText("before");
        activity.setContentView(view);
        // The refreshes that the new content triggers have run before show returns.
        idleLayout();
        return view;
    }

    /** Runs the main looper, then the screen refreshes that its layout passes deferred to the serial queue. */
    private static void idleLayout() throws Exception {
        // The first idle runs the layout pass, which queues refreshes on the serial executor;
        // waiting on an empty task's get() returns only after everything queued ahead of it has
        // run; the last idle runs the work those refreshes posted back to the main thread.
        ShadowLooper.idleMainLooper();
        ExecutorHolder.singleExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts set on the view from now on, marked when set off the UI thread. A relayout makes the tracker reload
     * its manager's own config (empty here), which undoes a change loaded straight into the tracker; so the tests
     * wait for the change to have been set, not for it to still be showing.
     */
    private static List<String> textsSetOn(TextView view) {
        // Synchronized because the watcher may be called off the main thread while the test thread
        // reads the list.
        final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A text set off the UI thread is recorded with a suffix, so "after" set from a
                // background thread is stored as "after off the UI thread" and a wait for "after"
                // would time out instead of passing.
                texts.add(AppEnvironment.isMainThread() ? s.toString() : s + " off the UI thread");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }

    /** A change of the view's text to "after", at the view's path taken from a scratch tree. */
    private static ConfigGroup textChange(ScreenTracker tracker, Activity activity, TextView view) throws Exception {
        // Each call registers another TEXT binding through text().
        return new ConfigGroup(text(tracker, "after"), pathOf(activity, view));
    }

    /** A change of a text (a record's name is its value: the record's keys are blank), its binding registered. */
    private static List<ConfigEntry> text(ScreenTracker tracker, String text) throws Exception {
        // The binding is named after the text itself, which is the record's name, so the record
        // below is matched to this binding.
        tracker.config.getPropertyRegistry().add(BindingFactory.create(text, BindingType.TEXT, new CharSequenceConverter(), TextViewBindings.TEXT));
        // A modifiable list, so callers can add more records, as the first test adds a colour
        // record.
        return new ArrayList<ConfigEntry>(Collections.singletonList(ViewBindingTest.record(text)));
    }

    private static List<VariantAttributes> pathOf(Activity activity, View view) {
        // A separate ViewTreeManager with an empty registry takes the activity's views, so the
        // tracker's own tree is left alone; the node found for the view gives the attribute path
        // that ConfigGroup uses to address it.
        ViewTreeManager scratch = new ViewTreeManager(null, new PropertyRegistry(), new ActivityDispatcher(), null, null);
        ActivityViewHelper.createForActivity(activity, NodeSet.create(), scratch).bind(NodeSet.create());
        return scratch.findNode(view).collectRenderers();
    }

    /** A config whose one experiment has chosen the variant that holds the visual change (as the program builds it). */
    private static ExperimentConfig config(ConfigGroup change) throws Exception {
        // The variant's only setting is an EntrySetting holding the change; the 11 given here
        // recurs as the Experiment's third argument below, the variant that experiment has chosen.
        Variant variant = new Variant(T, S, 11L, 1L, "screen", "ab", "v11",
                Collections.<VariantSetting>singletonList(new EntrySetting(change, T, S)), 1000L, 1, 0);
        // The constructor is not public, so it is looked up by its exact parameter types and
        // opened with setAccessible; if that signature changes, getDeclaredConstructor throws
        // NoSuchMethodException and every test using config fails.
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, TargetingRules.class, VisibilityRules.class, List.class, List.class,
                List.class, List.class);
        c.setAccessible(true);
        // Arguments follow the parameter types above in order: the one experiment wraps the one
        // variant, and the remaining lists are empty.
        return c.newInstance(4, "screen", 1, Collections.emptyList(), Arrays.asList("key"), T, S,
                Arrays.asList(new Experiment(1L, "screen", 11L, Arrays.asList(variant), T, S)),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    private static void load(ScreenTracker tracker, List<ConfigGroup> groups) {
        // Loads the groups straight into the tracker's resource provider, bypassing the experiment
        // manager, with an ApplyStylesTask over the tracker's current rule-tree index as the task
        // handed along with them.
        tracker.resourceProvider.load(groups, new ApplyStylesTask(tracker, tracker.ruleTree.getIndex(), groups));
    }

    /** Later layout passes find each value set: none is set again (a colour is an Integer, the record's value a string). */
    @Test
    public void visualChangesOfAnAppliedConfigAreSetOnceOnTheResumedActivity() throws Exception {
        ScreenTracker tracker = startedTracker();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = show(activity);
        final List<String> texts = textsSetOn(view);
        // A one-element array, so the anonymous property below can count every call of its setter.
        final int[] colourSets = {0};
        // The colour binding wraps TEXT_COLOR and only adds a count to setValue; it is named after
        // the red colour's string form.
        BindingFactory<Number, Integer, TextView> colour = BindingFactory.create(String.valueOf(Color.RED),
                BindingType.INTEGER, new IntegerConverter(), new ViewProperty<Integer, TextView>() {
                    public Class<TextView> getViewClass() {
                        return TextView.class;
                    }

                    public Method getMethod() throws NoSuchMethodException {
                        return TextViewBindings.TEXT_COLOR.getMethod();
                    }

                    public void setValue(TextView view, Integer value) throws BindingException {
                        colourSets[0]++;
                        TextViewBindings.TEXT_COLOR.setValue(view, value);
                    }

                    public Integer getValue(TextView view) throws BindingException {
                        return TextViewBindings.TEXT_COLOR.getValue(view);
                    }
                });
        tracker.config.getPropertyRegistry().add(colour);
        // A scratch TextView coloured red is what colour.toJson turns into the record added after
        // the text change.
        TextView red = new TextView(activity);
        red.setTextColor(Color.RED);
        List<ConfigEntry> changes = text(tracker, "after");
        changes.add(new KeyValueRecord(colour.toJson(red)));

        // Unlike load(), this puts the config into the started manager itself, so the reload a
        // relayout makes still holds the change.
        Apptimize.experimentManager.applyFetchedTestAsync(config(new ConfigGroup(changes, pathOf(activity, view))),
                "user", null, false);
        idleUntil(() -> texts.contains("after"));
        // After the text arrives, another 500 ms of main-looper time lets later layout passes run;
        // none of them may set either value again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Color.RED, view.getCurrentTextColor());
        // Exactly one plain "after" means one text set, made on the UI thread.
        assertEquals(Collections.singletonList("after"), texts);
        assertEquals(1, colourSets[0]);
        // No layout is left pending once the values are in place.
        assertFalse(view.isLayoutRequested());
    }

    /** An image change whose image did not load is skipped: the view keeps its drawable and nothing is fetched again. */
    @Test
    public void anImageThatCannotBeFetchedLeavesTheViewsDrawableAndIsNotFetchedAgain() throws Exception {
        startedTracker();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        // The view's own drawable, compared by identity at the end.
        Drawable own = new ColorDrawable(Color.BLUE);
        view.setImageDrawable(own);
        activity.setContentView(view);
        idleLayout();
        final List<String> fetches = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port; the handler records each requested path and
        // answers 404 with no body, as -1 asks.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png";
            BaseRecord image = new BaseRecord(null) { // the image binding's name is blank, so the record's name differs from its value
                public String getName() {
                    return "";
                }

                public Object getValue() {
                    return url;
                }

                public void appendTo(org.json.JSONObject json) {
                }
            };
            Apptimize.experimentManager.applyFetchedTestAsync(config(new ConfigGroup(
                    Collections.<ConfigEntry>singletonList(image), pathOf(activity, view))), "user", null, false);
            // After the first fetch, twenty rounds of 50 ms real sleep and 50 ms of looper time
            // give about a second for any second fetch to show up.
            idleUntil(() -> !fetches.isEmpty());
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            // Exactly one request reached the server, and the view still holds the same drawable
            // instance.
            assertEquals(1, fetches.size());
            assertSame(own, view.getDrawable());
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // open.
            server.stop(0);
        }
    }

    /** Two loads in flight: the one started last is applied, the older one is dropped when it lands first. */
    @Test
    public void theLoadStartedLastIsTheOneApplied() throws Exception {
        ScreenTracker tracker = startedTracker();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = show(activity);
        final List<String> texts = textsSetOn(view);
        // Waits until the thread pool has no running or queued task, so loads from the SDK's own
        // start cannot land among the two below.
        idleUntil(() -> ExecutorHolder.threadPool.getActiveCount() == 0 && ExecutorHolder.threadPool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the start's own loads have landed
        // Both loads start back to back from the test thread; each text call registers its own
        // binding, "older" then "newer".
        load(tracker, Collections.singletonList(new ConfigGroup(text(tracker, "older"), pathOf(activity, view))));
        load(tracker, Collections.singletonList(new ConfigGroup(text(tracker, "newer"), pathOf(activity, view))));
        idleUntil(() -> texts.contains("newer"));
        // Whichever load finishes first, only the one started last may set its text.
        assertFalse(texts.contains("older"));
    }

    @Test
    public void screenFilterLetsOnlyExplicitlyEnabledActivitiesChange() throws Exception {
        // Built with filtering on and without starting the SDK, so only this tracker acts on the
        // views.
        ScreenTracker tracker = newTracker(true);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        TextView plainView = show(plain);
        Activity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        final TextView enabledView = show(enabled);
        final List<String> plainTexts = textsSetOn(plainView), enabledTexts = textsSetOn(enabledView);
        List<ConfigGroup> groups = new ArrayList<ConfigGroup>();
        groups.add(textChange(tracker, plain, plainView));
        groups.add(textChange(tracker, enabled, enabledView));
        // One load carries the changes for both activities' views.
        load(tracker, groups);

        // The tracker's lifecycle listener is driven by hand: the plain activity is resumed and
        // its posted work run, then paused before the enabled one resumes.
        ActivityEventListener listener = new ActivityEventListener(tracker);
        listener.onActivityResumed(plain);
        ShadowLooper.idleMainLooper();
        listener.onActivityPaused(plain);
        listener.onActivityResumed(enabled);
        idleUntil(() -> enabledTexts.contains("after"));
        // The plain view keeps its text, and its watcher never saw "after".
        assertEquals("before", plainView.getText().toString());
        assertFalse(plainTexts.contains("after"));
    }

    @Test
    public void imageIsLoadedFromItsUriSetOnTheViewAndDeletedWhenNoLongerNeeded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(app);
        // A 3 × 2 PNG written to the app's files directory serves as a file URI.
        File png = new File(app.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        URI uri = png.toURI();
        new LoadBatchTask(loader, uri, 1).run(); // what load() runs for each image it needs
        // The cached copy sits in ImageLoader's cache directory under the name fileNameFor gives
        // the URI.
        final File cached = new File(ImageLoader.cacheDirectory(app), loader.fileNameFor(uri));
        assertTrue(cached.exists());
        ImageView view = new ImageView(app);
        BindingFactory<String, Drawable, ImageView> image =
                BindingFactory.create("image", BindingType.VALUE, new ImageSource(loader), ResourceBindings.IMAGE);
        // The binding takes a URI string and ImageSource turns it into a drawable through the
        // loader, so a bitmap width of 3 shows the cached picture reached the view.
        image.setValue(view, uri.toString());
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // Reading the binding back gives the URI string, not the drawable.
        assertEquals(uri.toString(), image.getValue(view));

        // An http image is fetched over the network into the cache.
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        // This handler serves the PNG's exact bytes with status 200 and their length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            URI remote = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");
            new LoadBatchTask(loader, remote, 1).run();
            assertTrue(new File(ImageLoader.cacheDirectory(app), loader.fileNameFor(remote)).exists());
        } finally {
            server.stop(0);
        }

        // load() cannot name the file: image entries are found by the image binding's blank name, so their URI
        // (a record's value is its name) is blank too. That image fails to load, the batch's task runs all the
        // same, and the image no longer needed is dropped.
        final CountDownLatch ran = new CountDownLatch(1);
        // The group's path is empty, so it addresses no view.
        loader.load(Collections.singletonList(new ConfigGroup(Collections.<ConfigEntry>singletonList(
                ViewBindingTest.record("")), Collections.<VariantAttributes>emptyList())), new Describable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        // The task may signal from another thread, so the test waits on a latch for up to five
        // seconds.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The first image's cached file is deleted once it is no longer needed, which may land
        // after the task, so the test polls for it.
        idleUntil(() -> !cached.exists());
        // After the drop, the loader gives no drawable for the first URI.
        assertNull(loader.getDrawableForUri(uri));
    }

    @Test
    public void drawablesAreWrappedAndUnwrapped() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Wrapping null and unwrapping gives null back.
        assertNull(DrawableWrapper.wrapDrawable(null).unwrap(resources));

        // An InsetDrawable with no inset unwraps to its inner ColorDrawable, which takes the
        // bounds set on the inset, (1, 2, 3, 4).
        Drawable inset = new InsetDrawable(new ColorDrawable(Color.RED), 0);
        inset.setBounds(1, 2, 3, 4);
        Drawable color = DrawableWrapper.wrapDrawable(inset).unwrap(resources);
        assertEquals(Color.RED, ((ColorDrawable) color).getColor());
        assertEquals(new Rect(1, 2, 3, 4), color.getBounds());

        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
        states.addState(new int[0], new BitmapDrawable(resources, bitmap));
        // The state list is rebuilt in order, pressed state first and then the default with an
        // empty state set; the bitmap drawable comes back around the same Bitmap instance.
        StateListDrawable back = (StateListDrawable) DrawableWrapper.wrapDrawable(states).unwrap(resources);
        assertEquals(2, back.getStateCount());
        assertEquals(android.R.attr.state_pressed, back.getStateSet(0)[0]);
        assertEquals(Color.BLUE, ((ColorDrawable) back.getStateDrawable(0)).getColor());
        assertSame(bitmap, ((BitmapDrawable) back.getStateDrawable(1)).getBitmap());

        // fail() throws an AssertionError, which is not an Exception, so the catch cannot swallow
        // it; any other exception type fails the instanceof check.
        try {
            DrawableWrapper.wrapDrawable(new GradientDrawable());
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedDrawableException);
        }
    }

    @Test
    public void queuedActionsRunForTheCurrentActivityOnly() throws Exception {
        final ActivityDispatcher dispatcher = new ActivityDispatcher();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Activity> ranWith = new ArrayList<Activity>();
        final ActivityAction action = new ActivityAction() {
            @Override
            void run(Activity activity) {
                // Each run must happen on the main thread, even when dispatched from a worker.
                assertTrue(AppEnvironment.isMainThread());
                ranWith.add(activity);
            }
        };
        // Dispatched from a worker while first is attached: the action is posted, not run, so
        // nothing runs until the main looper is idled.
        Thread worker = new Thread(() -> dispatcher.dispatch(action));
        dispatcher.attach(first);
        worker.start();
        worker.join();
        assertTrue(ranWith.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(first), ranWith);

        // Posted for the activity, destroyed before the UI thread runs it; and dispatched after that.
        worker = new Thread(() -> dispatcher.dispatch(action));
        worker.start();
        worker.join();
        dispatcher.detach(first);
        dispatcher.dispatch(action);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ranWith.size());

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching next runs both held actions at once on this thread, so next appears twice
        // without another idle.
        dispatcher.attach(next);
        assertEquals(List.of(first, next, next), ranWith);
    }
}
