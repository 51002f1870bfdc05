/*
 * Declares no fields or methods, so only its type carries meaning.
 */
package ar.com.zalmeza.tangotaxips.events;

public class GenericEvent {
}
