// Stand-in for the Xamarin.Android runtime's mono.android.IGCUserPeer (a host program that is not
// here). Compile-time and test-time only: it is left out of the SDK's jar, where the real runtime
// supplies it.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
