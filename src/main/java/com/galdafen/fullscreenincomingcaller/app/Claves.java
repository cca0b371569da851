/*
 * Holds the keys and identifiers for ADpps, the class that Aplicacion's @Register annotation
 * names. Each method of the seven interfaces it implements returns one fixed string, apart from
 * fb_test_device.
 */
package com.galdafen.fullscreenincomingcaller.app;

import com.rxdroider.adpps.b.a.a;
import com.rxdroider.adpps.b.a.b;
import com.rxdroider.adpps.b.a.c;
import com.rxdroider.adpps.b.a.d;
import com.rxdroider.adpps.b.a.e;
import com.rxdroider.adpps.b.a.f;
import com.rxdroider.adpps.b.a.h;

public class Claves implements a,b,c,d,e,f,h {

    @Override
    public String applicationKey() {
        // All values are compile-time constants, so changing a key means changing and rebuilding
        // this class.
        return "YOUR_APPLICATION_KEY";
    }

    @Override
    public String clientKey() {
        return "YOUR_CLIENT_KEY";
    }

    @Override
    public String classQuery() {
        return "v3_7_9Apps";
    }

    @Override
    public String bannerKey() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    @Override
    public String interstitialKey() {
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    @Override
    public String appID() {
        // ID de la app
        return "YOUR_APP_ID";
    }

    @Override
    public String developerID() {
        // ID del desarrollador
        return "YOUR_DEVELOPER_ID";
    }

    @Override
    public String placement_id() {
        return "YOUR_PLACEMENT_ID";
    }

    @Override
    public String key_tappx() {
        return "YOUR_TAPPX_KEY";
    }

    @Override
    public String tapjoy_sdk_key() {
        return "YOUR_TAPJOY_SDK_KEY";
    }

    @Override
    public String fb_placement_id_interstitial() {
        return "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
    }

    @Override
    public String fb_placement_id_banner() {
        return "YOUR_FB_BANNER_PLACEMENT_ID";
    }

    @Override
    public String fb_test_device() {
        // The only method here that returns null rather than a string, so whatever reads it must
        // accept a missing value.
        return null;
    }
}
