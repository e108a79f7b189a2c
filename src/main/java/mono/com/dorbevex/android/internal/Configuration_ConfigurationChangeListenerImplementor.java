/*
 * Connects a Java listener for location-log permission changes to a managed .NET peer through the
 * Mono runtime. The static block registers the native method table, the constructor activates the
 * managed object, and the callback forwards its flag to the native method.
 */
package mono.com.dorbevex.android.internal;

public class Configuration_ConfigurationChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorbevex.android.internal.Configuration.ConfigurationChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line lists the native method, its JNI signature, the handler getter and the managed
		// invoker type; (Z)V means one boolean in and nothing returned.
		__md_methods = 
			"n_onCanCollectLocationLogsChanged:(Z)V:GetOnCanCollectLocationLogsChanged_ZHandler:Com.Dorbevex.Android.Internal.Configuration/IConfigurationChangeListenerInvoker, NorleNorSDK.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dorbevex.Android.Internal.Configuration+IConfigurationChangeListenerImplementor, NorleNorSDK.Android", Configuration_ConfigurationChangeListenerImplementor.class, __md_methods);
	}
	
	
	public Configuration_ConfigurationChangeListenerImplementor ()
	{
		super ();
		// Subclasses are skipped, so only this exact type triggers activation here.
		if (getClass () == Configuration_ConfigurationChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorbevex.Android.Internal.Configuration+IConfigurationChangeListenerImplementor, NorleNorSDK.Android", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onCanCollectLocationLogsChanged (boolean p0)
	{
		n_onCanCollectLocationLogsChanged (p0);
	}
	
	private native void n_onCanCollectLocationLogsChanged (boolean p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
