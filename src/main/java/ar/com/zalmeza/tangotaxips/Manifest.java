/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package ar.com.zalmeza.tangotaxips;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ar.com.zalmeza.tangotaxips.permission.C2D_MESSAGE";
	}
}
