/*
 * Passes foreground-state changes from a Java listener to a managed .NET peer through the Mono
 * runtime. Registration in the static block runs before the constructor activates the managed
 * object, and each callback then hands its boolean to the native method.
 */
package mono.com.dorbevex.android.internal.lifecycle.foreground;

public class ForegroundStateMonitor_ForegroundStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor.ForegroundStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_foregroundStateChanged:(Z)V:GetForegroundStateChanged_ZHandler:Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor/IForegroundStateListenerInvoker, NorleNorSDK.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor+IForegroundStateListenerImplementor, NorleNorSDK.Android", ForegroundStateMonitor_ForegroundStateListenerImplementor.class, __md_methods);
	}
	
	
	public ForegroundStateMonitor_ForegroundStateListenerImplementor ()
	{
		super ();
		// Because of the exact-class check, a subclass instance is not activated as this managed
		// type.
		if (getClass () == ForegroundStateMonitor_ForegroundStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor+IForegroundStateListenerImplementor, NorleNorSDK.Android", "", this, new java.lang.Object[] {  });
	}
	
	
	public void foregroundStateChanged (boolean p0)
	{
		n_foregroundStateChanged (p0);
	}
	
	private native void n_foregroundStateChanged (boolean p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so an instance that is never given a reference allocates
		// none, and clearing keeps the list for reuse.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
