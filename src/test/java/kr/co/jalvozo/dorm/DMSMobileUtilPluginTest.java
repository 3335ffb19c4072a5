/*
 * Calls each DMSMobileUtilPlugin action, then an unknown one, always with the data [1,2], and
 * compares all seven answers in one string.
 */
package kr.co.jalvozo.dorm;

import static org.junit.Assert.assertEquals;

import com.solvador.AppBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMSMobileUtilPluginTest {

	@Test
	public void answersEachAction() throws Exception {
		AppBridge app = AppBridge.start();
		String answers = "";
		for (String action : new String[] { "actionWithDataNSuccessCallbackAsJson", "actionWithDataNFailCallbackAsInt",
				"actionWithoutDataNSuccessCallbackAsString", "actionWithoutDataNFailCallbackAsJsonarray",
				"actionWithoutDataNSuccessCallbackReturnEmpty", "actionWithoutDataNFailCallbackReturnEmpty", "unknown" }) {
			String answer = app.call("DMSMobileUtilPlugin", action, "[1,2]");
			// Text up to the first space is dropped, so comparison starts at the status code, e.g.
			// "S01 DMSMobileUtilPlugin1 ...".
			answers += answer.substring(answer.indexOf(' ') + 1) + "\n";
		}
		// dataCount 2 matches the two data items passed, and the callback number grows by one per
		// call, from 1 to 7.
		assertEquals("S01 DMSMobileUtilPlugin1 {\"result\":\"ok\"}\n"
				+ "F09 DMSMobileUtilPlugin2 n0\n"
				+ "S01 DMSMobileUtilPlugin3 saction is valid\n"
				+ "F09 DMSMobileUtilPlugin4 [{\"callbackResult\":0},{\"dataCount\":2}]\n"
				+ "S01 DMSMobileUtilPlugin5 sOK\n"
				+ "F09 DMSMobileUtilPlugin6 sError\n"
				+ "F07 DMSMobileUtilPlugin7 sInvalid action\n", answers);
	}
}
