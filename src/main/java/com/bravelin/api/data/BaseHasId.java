/*
 * Serializable id holder whose getId turns a missing id into 0.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class BaseHasId implements Serializable, HasId
{
	public Integer id;

	@Override
	public int getId()
	{
		return this.id==null ? 0 : this.id.intValue();
	}
}
