package ar.com.zalmeza.tangotaxips.api;

/**
 * Marker interface of the server-calling classes; it declares nothing.
 */
public interface Constants {
}
