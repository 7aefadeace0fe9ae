// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.bean;

/** The share service's entity, named by the descriptor that the service was asked for. */
public class SocializeEntity {

	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
