/*
 * Serializable holder that returns its public uuid field through HasUuid, unchanged.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class BaseHasUuid implements Serializable, HasUuid
{
	public String uuid;

	@Override
	public String getUuid()
	{
		return uuid;
	}
}
