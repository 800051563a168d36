package com.evtator.iDR410SDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for dewlt-jni and reader-jni (neither is on this machine): a Robolectric shadow of
 * Reader.
 */
@Implements(Reader.class)
public class ShadowReader
{
	/**
	 * Reader's own static fields (the nation list, the MCU commands) are set by its initializer;
	 * Robolectric turns System.loadLibrary into a no-op in a shadowed class, so running that
	 * initializer here loads no library.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
		Shadow.directInitialize(Reader.class);
	}
}
