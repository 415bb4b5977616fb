/*
 * A marker type that declares no methods.
 */
package core;

public interface SessionHandle {
}
