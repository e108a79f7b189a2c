// Stand-in for the Xamarin.Android runtime's mono.android.TypeManager (a host program that is not
// here). Left out of the SDK's jar, where the real runtime supplies it.
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    /** The real runtime creates the managed peer of the instance; with no managed side there is none. */
    public static void Activate(String managedTypeName, String signature, Object instance, Object[] args) {
        if (instance == null) {
            throw new IllegalArgumentException("instance is required");
        }
    }
}
