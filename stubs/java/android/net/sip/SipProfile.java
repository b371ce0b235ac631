/* Stand-in for android.net.sip.SipProfile, which android-all 15 no longer has: IncomingInterceptor only declares a field of this type. */
package android.net.sip;

public class SipProfile {
}
