package com.evtator.iDR410SDK;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Clears the stand-ins' static state after each test: Robolectric calls a shadow's @Resetter
 * only through a ShadowProvider, which it finds by ServiceLoader (META-INF/services in
 * src/test/resources). The shadows themselves are listed in robolectric.properties.
 */
public class StandInReset implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		ShadowCtrl.reset();
		ShadowCommonSerialPort.reset();
		ShadowReader.reset();
		ShadowScanner.reset();
		com.velmemex.DistortionLibrary.reset();
		com.velmemex.S580.ShadowCam.reset();
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.emptyList();
	}
}
