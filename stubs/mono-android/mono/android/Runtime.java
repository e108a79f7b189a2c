// Stand-in for the Xamarin.Android runtime's mono.android.Runtime (a host program that is not
// here). Left out of the SDK's jar, where the real runtime supplies it.
package mono.android;

public final class Runtime {
    private Runtime() {
    }

    /** The real runtime binds the managed type's methods; with no managed side there is nothing to bind. */
    public static void register(String managedTypeName, Class<?> javaClass, String methods) {
        if (managedTypeName == null || javaClass == null) {
            throw new IllegalArgumentException("managed type and class are required");
        }
    }
}
