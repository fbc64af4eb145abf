package johnny.idv.digitimes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/**
 * Drives MainActivity as a user would, one action a line: "<view id> <text>" types into a view
 * (a Spinner: selects that position), "<view id>" taps it, "gps|wifi <lat> <lng> <accuracy m> [<age s>]"
 * delivers a fix. Each step waits for the app's reply, if any, and returns what the screen shows.
 */
class Steps {

	final MainActivity activity;

	Steps() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	String step(String line) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		String[] words = line.trim().split(" ", 2);
		if (words[0].equals("gps") || words[0].equals("wifi")) {
			String[] n = words[1].split(" ");
			Location fix = new Location(words[0].equals("gps") ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(Double.parseDouble(n[0]));
			fix.setLongitude(Double.parseDouble(n[1]));
			fix.setAccuracy(Float.parseFloat(n[2]));
			fix.setTime(System.currentTimeMillis() - (n.length > 3 ? Long.parseLong(n[3]) * 1000 : 0));
			shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		} else {
			View view = activity.findViewById(activity.getResources().getIdentifier(words[0], "id", activity.getPackageName()));
			if (words.length == 1) {
				view.performClick();
			} else if (view instanceof Spinner) {
				((Spinner) view).setSelection(Integer.parseInt(words[1]));
			} else {
				((TextView) view).setText(words[1]);
			}
		}
		// the reply is posted before API's request thread ends
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getEnclosingClass() == API.class) {
				thread.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return screen();
	}

	String screen() {
		StringBuilder text = new StringBuilder();
		show(activity.findViewById(android.R.id.content), text);
		return text.toString();
	}

	private void show(View view, StringBuilder text) {
		String id = view.getId() == View.NO_ID ? null : activity.getResources().getResourceEntryName(view.getId());
		if (view instanceof Spinner) {
			text.append(id).append(": ").append(((Spinner) view).getSelectedItem()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), text);
			}
		} else if (view instanceof TextView && !(view instanceof Button) && id != null) {
			text.append(id).append(": ").append(((TextView) view).getText()).append('\n');
		}
	}
}
