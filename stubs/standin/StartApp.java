/*
 * The README's start command (mvn -q test -Dtest=StartApp [-Dvehicle=stubs/vehicles/<file>.json]): starts the app
 * at MainActivity under Robolectric with the dongle stand-in paired, connects to it from the connect screen as a
 * user would, and prints the texts of each screen. Surefire's default names do not pick this class up.
 */
package standin;

import android.os.Looper;
import android.widget.TextView;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class StartApp {

    @Rule
    public final HostDriver host = new HostDriver();

    @Test
    public void start() throws Exception {
        host.start(System.getProperty("vehicle", "stubs/vehicles/lig.json"));
        host.launch(MainActivity.class);
        print(host);
        host.connect();
        host.waitUntil("the version line", () -> host.top().<TextView>findViewById(R.id.serialno).getText().length() > 0);
        // A second passes, as on a device, so the start-up progress bar is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idleFor moves only the main looper's clock, unlike a device, where the app's other
        // threads would also run for that second.
        host.settle();
        print(host);
    }

    private static void print(HostDriver host) {
        System.out.println("=== " + host.top().getClass().getSimpleName() + " ===\n" + host.screenText());
    }
}
