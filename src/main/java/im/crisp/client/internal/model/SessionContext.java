package im.crisp.client.internal.model;

/**
 * Session context. Nothing in it is read.
 */
public final class SessionContext {}
