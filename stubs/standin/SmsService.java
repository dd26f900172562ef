/*
 * Stands in for the device's SMS service, which Robolectric does not have: asked which
 * subscription sends SMS, it names the default SMS subscription, so that SmsManager.divideMessage
 * runs the framework's own splitting. Sending stays with Robolectric's ShadowSmsManager.
 */
package standin;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }
}
