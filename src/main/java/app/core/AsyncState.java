/*
 * Four result states for an asynchronous step: ready, not ready, done and failed.
 */
package app.core;

public enum AsyncState {
    Ready,
    NotReady,
    Done,
    Failed
}
