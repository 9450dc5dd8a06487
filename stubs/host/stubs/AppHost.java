/*
 * The app's host for the run command: Robolectric stands in for the phone. It starts the stand-in
 * server, points the app's settings at it, starts the launcher activity and prints what the screen
 * shows. The normal test run leaves it out (its name is no test's); the README's run command
 * names it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valberel.activity.GuideActivity;
import com.valberel.util.Parameters;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		StandinServer server = new StandinServer(new File("stubs"));
		String base = server.start();
		Parameters.domain = base + "/";
		Parameters.webservice = base + StandinServer.SERVICE_PATH;
		try {
			GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			print(activity.getWindow().getDecorView(), "");
		} finally {
			server.stop();
		}
	}

	/** Prints each visible view: its class, its id's name and its text. */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			line += " #" + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
