// Stand-in for the host platform's action base class: the host that loads these actions cannot be
// had here. The host fills the @ParameterDescriptor fields and calls execute().
package com.nolio.platform.shared.datamodel;

import java.io.Serializable;

import com.nolio.platform.shared.api.ActionResult;

public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract ActionResult execute();
}
