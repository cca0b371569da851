/* Stand-in for the ADpps ad SDK's store helper: opens the store page of a package. */
package com.rxdroider.adpps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class a {

    private a() {
    }

    public static void a(Context context, String paquete) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paquete));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
