/*
 * Stand-in for the Elnero desktop app: it does the host's part and no more. It restores the module
 * as the module system does, then sends one event for each argument, as the app's other modules do.
 */
package standin;

import com.elnero.analytics.Installer;
import com.elnero.analytics.api.AnalyticsClient;
import com.elnero.analytics.api.AnalyticsEvent;

public class ElneroApp {

    public static void main(String[] args) {
        new Installer().restored();
        for (String type : args) {
            AnalyticsClient.getDefault().send(new AnalyticsEvent(type));
        }
    }
}
