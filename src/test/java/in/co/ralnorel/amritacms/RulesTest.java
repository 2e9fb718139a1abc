/*
 * Checks three pieces of app logic with no server: how PassRepository filters stored passes by
 * request status, how AppUtils formats portal dates, and when AppUtils.shouldRefresh calls for a
 * new token.
 */
package in.co.ralnorel.amritacms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import in.co.ralnorel.amritacms.models.Pass;
import in.co.ralnorel.amritacms.models.PassRepository;

import in.co.ralnorel.amritacms.helpers.AppState;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static void addPass(String status, String enteredAt) {
        Pass pass = new Pass();
        pass.setRequestStatus(status);
        pass.setEnteredAt(enteredAt);
        AppState.passes.add(pass);
    }

    private static String tokenExpiringIn(long seconds) {
        // Builds a token whose middle part holds sub and an exp the given number of seconds from
        // now, in URL-safe Base64 without padding as JWTs use; the first and last parts are fixed
        // text.
        String payload = "{\"sub\":\"ravi.k\",\"exp\":" + (System.currentTimeMillis() / 1000 + seconds) + "}";
        return "e30." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
    }

    @Test
    public void passFiltersGoByRequestStatus() {
        // AppState.passes is shared static state, so the repository is reset before the four
        // passes are added.
        PassRepository.reset();
        addPass("pending", "null");
        addPass("used", "null");
        addPass("used", "02 Nov 2026, 12:40 PM");
        addPass("expired", "null");
        assertEquals(1, PassRepository.getPending().size());
        // getUsed(false) counts both used passes, while getUsed(true) counts only the one with a
        // real entry time rather than the text "null".
        assertEquals(2, PassRepository.getUsed(false).size());
        assertEquals(1, PassRepository.getUsed(true).size());
        assertEquals(1, PassRepository.getExpired().size());
        assertEquals(0, PassRepository.getIssued().size());
        assertEquals(4, PassRepository.getAll().size());
    }

    @Test
    public void datesFromThePortalAreMadeReadable() {
        assertEquals("10 Dec 2026, 09:05 PM", AppUtils.formatDate("2026-12-10 21:05:00"));
        assertEquals("null", AppUtils.formatDate("null"));
    }

    @Test
    public void tokenIsRefreshedInItsLastMinute() {
        AppState.authToken = tokenExpiringIn(30);
        // 30 seconds left is inside the last minute, so a refresh is due; 120 seconds left is not.
        assertTrue(AppUtils.shouldRefresh());
        AppState.authToken = tokenExpiringIn(120);
        assertFalse(AppUtils.shouldRefresh());
    }
}
