/* Stand-in for one of the ADpps ad SDK's key interfaces. */
package com.rxdroider.adpps.b.a;

public interface d {
    String placement_id();
}
