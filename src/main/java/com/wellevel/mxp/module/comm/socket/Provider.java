/*
 * Declares one supplier method whose untyped Object result callers must cast.
 */
package com.wellevel.mxp.module.comm.socket;

public interface Provider {
	public abstract Object get();
}
