/*
 * Checks which modules NativeModulesPackage registers and how GeoLocationAPI answers. It should
 * answer once with the first fix and then no more, once per callback when several calls wait, and
 * through the error callback when the provider is off. The tests use ReactHost, whose fix field
 * decides before each call whether the network provider is on.
 */
package com.talvelio.ReactPackages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.talvelio.GeoLocation.GeoLocationAPI;
import com.talvelio.ReactHost;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesPackageTest {
    private final ReactHost host = new ReactHost();

    @Test
    public void registersTheFourModulesAndNoViewManagers() {
        assertEquals(new HashSet<>(Arrays.asList("AuthenticationRepository", "PostRepository", "GetRepository", "GeoLocationAPI")),
                host.modules().keySet());
        assertTrue(new NativeModulesPackage().createViewManagers(new ReactApplicationContext(RuntimeEnvironment.getApplication())).isEmpty());
    }

    @Test
    public void locationGivesTheFirstFixThenStopsAndReportsAProviderThatIsOff() throws Exception {
        host.fix = ReactHost.location(41.01, 28.97);
        // The exact text includes the space after the comma, so any change to how the module
        // formats its answer breaks this.
        assertEquals("success: {\"lat\":41.01, \"long\":28.97}", host.call("GeoLocationAPI", "getLocation"));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No listener left means the module removed its updates after the first fix.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // two calls before a fix: each callback gets one answer and stops its own updates
        final int[] answers = new int[2];
        GeoLocationAPI module = (GeoLocationAPI) host.modules().get("GeoLocationAPI");
        for (int i = 0; i < 2; i++) {
            final int call = i;
            // Called directly instead of through ReactHost so that both requests are open at once;
            // the provider is still on from the call above.
            module.getLocation(new Callback() {
                @Override
                public void invoke(Object... args) {
                    answers[call]++;
                }
            }, null);
        }
        for (int i = 0; i < 2; i++) {
            // If both listeners stopped after the first fix, the second finds none, so each count
            // stays at 1.
            shadowOf(locations).simulateLocation(host.fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new int[] {1, 1}, answers);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        host.fix = null;
        assertEquals("error: Konum bilgisi alınırken hata oluştu. Konum servisinin açık ve yüksek doğruluk modunda olduğundan emin olmalısın.",
                host.call("GeoLocationAPI", "getLocation"));
    }
}
