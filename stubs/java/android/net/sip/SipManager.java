/* Stand-in for android.net.sip.SipManager, which android-all 15 no longer has: IncomingInterceptor only declares a field of this type. */
package android.net.sip;

public class SipManager {
}
