package johnny.idv.digitimes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start here: MainActivity under Robolectric (its host), one action a line from standard
 * input (see Steps), the screen printed after each. Not a test: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Steps steps = new Steps();
		System.out.println(steps.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				System.out.println("> " + line + "\n" + steps.step(line));
			}
		}
	}
}
