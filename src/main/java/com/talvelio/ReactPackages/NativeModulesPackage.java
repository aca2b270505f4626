/*
 * Registers the app's native modules with React Native: for each React context it creates one
 * authentication, one post, one get and one geolocation module, and it provides no custom view
 * managers.
 */
package com.talvelio.ReactPackages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.talvelio.GeoLocation.GeoLocationAPI;
import com.talvelio.ReactModules.AuthenticationRepository;
import com.talvelio.ReactModules.GetRepository;
import com.talvelio.ReactModules.PostRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances bound to the given context. JavaScript names
        // come from each module's getName, not from the order of this list.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AuthenticationRepository(reactContext));
        modules.add(new PostRepository(reactContext));
        modules.add(new GetRepository(reactContext));
        modules.add(new GeoLocationAPI(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The empty list means this package adds no native UI components.
        return Arrays.<ViewManager>asList();
    }

}
