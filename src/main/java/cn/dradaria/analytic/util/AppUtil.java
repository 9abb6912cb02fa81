package cn.dradaria.analytic.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class AppUtil {

    public static final String ACTION_TRAFFIC_CONTROL = "cn.dradaria.trafficcontrol.service.TrafficControlService";

    /**
     * Packages that may run the traffic-control service, at the index of their code as
     * ServiceRequestHandler maps them (1 to 5).
     */
    private static final String[] SEND_BY_PACKAGES = {null, "cn.dradaria.trafficcontrol",
            "cn.dradaria.neopush", "cn.dradaria.neopush", "com.talletia.neopush", "com.talletia.aliveupdate"};

    /**
     * The code of the installed app that holds the traffic-control service, 0 when none does.
     */
    public static int getSendBy(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_TRAFFIC_CONTROL), 0);
        for (int code = 1; code < SEND_BY_PACKAGES.length; code++) {
            for (ResolveInfo info : services) {
                if (info.serviceInfo != null && SEND_BY_PACKAGES[code].equals(info.serviceInfo.packageName)) {
                    return code;
                }
            }
        }
        return 0;
    }
}
