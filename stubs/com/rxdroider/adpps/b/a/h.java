/* Stand-in for one of the ADpps ad SDK's key interfaces. */
package com.rxdroider.adpps.b.a;

public interface h {
    String fb_placement_id_interstitial();
    String fb_placement_id_banner();
    String fb_test_device();
}
