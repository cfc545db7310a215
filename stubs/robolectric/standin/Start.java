/*
 * The program's start under Robolectric, Android's host here: wires the Facebook and Play Store
 * stand-ins, seeds a player with two friends on the Graph stand-in, and launches the manifest's
 * launcher activity as Android would, printing what the app logs. The README's start command runs
 * it; the test run leaves it out.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		GraphStandIn graph = FacebookStandIn.wire(app);
		graph.addUser("1", "Ann Player", "2", "3");
		graph.addUser("2", "Bob Friend");
		graph.addUser("3", "Cy Friend");
		PlayStoreStandIn.wire(app);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
		FacebookStandIn.settle();
		System.out.println("Started " + main.getName() + ": " + controller.get().getTitle()
				+ (controller.get().isFinishing() ? ", finishing" : ", running"));
	}
}
