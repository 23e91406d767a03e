/*
 * Exposes the package's C2D_MESSAGE permission name as a constant for code references.
 */
package net.renbetia.oldtale;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="net.renbetia.oldtale.permission.C2D_MESSAGE";
	}
}
