/* Stand-in for one of the ADpps ad SDK's key interfaces. */
package com.rxdroider.adpps.b.a;

public interface f {
    String tapjoy_sdk_key();
}
