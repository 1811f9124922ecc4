/*
 * Marks a Producer of R under the Holder name, adding no members.
 */
package app.callbacks;

public interface Holder<R>
extends Producer<R> {
}
