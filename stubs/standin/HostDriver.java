/*
 * Stand-in for the Android host under Robolectric, which records startActivity and startService but runs
 * neither: this driver builds each started activity (pausing and stopping the one below, honouring singleTop),
 * finishes the finished ones, delivers each started service intent to the one service instance, idles the main
 * looper, and pairs the dongle stand-in. It holds no app logic.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.ui.CCDTProgressBar;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.AppUpdateChecker;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class HostDriver implements TestRule {

    public DongleStandIn dongle;
    /** The intents for other apps (share, store) that the app started. */
    public final List<Intent> otherApps = new ArrayList<>();
    private Application app;
    private ShadowApplication host;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ServiceController<CCDTReqAndRespManager> service;
    private int startId;

    /** The app's classes whose static fields a new process starts afresh. */
    private static final Class<?>[] PROCESS_STATE = {AppConstant.class, CCDTReqAndRespManager.class, RequestParams.class,
            InitializeConstantVariable.class, PrefManager.class, CCDTProgressBar.class, UpgradeFragment.class, SubHome.class,
            ContainerFragment.class, AppUpdateChecker.class, LocalBroadcastManager.class};
    private static Map<Field, Object> freshProcess;

    /** Ends the app once the test has run. */
    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    if (dongle != null)
                        close();
                }
            }
        };
    }

    /**
     * Pairs a dongle stand-in that serves the vehicle of the given JSON file. The app starts as a new process:
     * a previous run is ended and the static state is as first loaded.
     */
    public HostDriver start(String vehicleFile) throws Exception {
        if (dongle != null)
            close();
        if (freshProcess == null) {
            freshProcess = new HashMap<>();
            for (Class<?> type : PROCESS_STATE) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        freshProcess.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> field : freshProcess.entrySet())
            field.getKey().set(null, copy(field.getValue()));
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        dongle = new DongleStandIn(vehicleFile);
        DongleShadow.dongle = dongle;
        host.grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(dongle.name());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return this;
    }

    private static Object copy(Object value) {
        return value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value;
    }

    /** Ends the process: the activities and the service are destroyed, the stand-in drops its link. */
    private void close() throws InterruptedException {
        for (int i = stack.size() - 1; i >= 0; i--)
            stack.get(i).get().finish();
        settle();
        if (service != null)
            service.destroy();
        service = null;
        dongle.drop();
        Thread.sleep(50);
        settle();
        stack.clear();
    }

    /** Starts the activity as the launcher would and returns the activity on top once all has settled. */
    public Activity launch(Class<? extends Activity> activity) {
        startActivity(new Intent(app, activity));
        settle();
        return top();
    }

    /** Starts the app if needed, taps the paired dongle on the connect screen and waits for the session on HomePage. */
    public Activity connect() {
        if (top() == null)
            launch(com.cc.ccdtdiagapp.ui.MainActivity.class);
        android.widget.ListView devices = top().findViewById(com.cc.ccdtdiagapp.R.id.deviceList);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        waitUntil("the session on HomePage", () -> top() instanceof com.cc.ccdtdiagapp.ui.HomePage && CCDTReqAndRespManager.isSessionCreate);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public CCDTReqAndRespManager service() {
        return service == null ? null : service.get();
    }

    /**
     * Runs what is due on the main looper, one task at a time, and after each task what it started, as Android
     * would before a later message; until nothing more is due or started.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            while (!looper.isIdle()) {
                looper.runOneTask();
                host();
            }
        } while (host());
    }

    /**
     * Starts, stops and finishes what the app asked for; true when there was anything. Activities come first:
     * a launch pauses the current screen before a service command, which idles the looper, can bring replies.
     */
    private boolean host() {
        boolean busy = false;
        Intent intent;
        while ((intent = host.getNextStartedActivity()) != null) {
            busy = true;
            // An intent for another package is only recorded in otherApps and started nowhere,
            // unlike Android, which would open that app's activity or throw
            // ActivityNotFoundException; implicit intents are never resolved either, so one that
            // Android would route to this app's own activity lands here too.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                startActivity(intent);
            else
                otherApps.add(intent);
        }
        // A service that called stopSelf is destroyed at once, even with clients bound, and
        // stopService calls are never acted on, unlike Android, which destroys a stopped service
        // only once no client is bound.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            busy = true;
        }
        // Every started service intent goes to the one CCDTReqAndRespManager, whatever component
        // it names, with flags 0 and a rising start id.
        while ((intent = host.getNextStartedService()) != null) {
            busy = true;
            if (service == null)
                service = Robolectric.buildService(CCDTReqAndRespManager.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                busy = true;
                // The finishing top activity is paused, stopped and destroyed before the one below
                // restarts, and no result reaches that one; Android resumes the activity below
                // before stopping the finishing one and delivers any result through
                // onActivityResult first.
                boolean wasTop = controller.get() == top();
                if (wasTop)
                    controller.pause().stop();
                controller.destroy();
                stack.remove(controller);
                if (wasTop && !stack.isEmpty())
                    stack.get(stack.size() - 1).restart().resume();
            }
        }
        return busy;
    }

    /** Settles until the condition holds; the app's threads and the stand-in run meanwhile. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; screen:\n" + screenText());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitForText(String text) {
        waitUntil("\"" + text + "\"", () -> screenText().contains(text));
    }

    /** Clicks a view of the top activity and settles. */
    public void click(int viewId) {
        top().findViewById(viewId).performClick();
        settle();
    }

    /** Taps the text, in the last window that shows it: the view, or its nearest ancestor, that handles clicks. */
    public void clickText(String text) {
        View view = null;
        for (View window : windows()) {
            View found = find(window, text);
            if (found != null)
                view = found;
        }
        if (view == null)
            throw new AssertionError("No \"" + text + "\" on the screen:\n" + screenText());
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void startActivity(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            Class<? extends Activity> activity = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            // Only a manifest launchMode of singleTop reuses the top activity; intent flags such
            // as FLAG_ACTIVITY_SINGLE_TOP, FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK are
            // ignored, unlike Android, which honours them.
            if (below != null && below.get().getClass() == activity && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                below.newIntent(intent);
                return;
            }
            if (below != null)
                below.pause();
            stack.add(Robolectric.buildActivity(activity, intent).setup());
            if (below != null)
                below.stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The windows shown, laid out as on a 1080 x 1920 screen: the top activity's, then the showing dialogs'. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (top() != null)
            windows.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing())
                windows.add(dialog.getWindow().getDecorView());
        }
        for (View window : windows) {
            // Windows get a fixed 1080-pixel width and at most 1920 pixels of height, not the
            // display metrics of the emulated device.
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        return windows;
    }

    /** The texts shown, window by window. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        for (View window : windows())
            collect(window, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
