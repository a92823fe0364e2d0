/*
 * Declares an empty nested Draft type; neither class has fields or methods.
 */
package im.crisp.client.internal.model;

/**
 * Compose state of a conversation. Nothing in it is read.
 */
public final class Compose {

    public static final class Draft {}

}
