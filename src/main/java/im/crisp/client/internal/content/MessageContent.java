package im.crisp.client.internal.content;

import java.io.Serializable;

/**
 * Content of a message. Message.MessageType maps each subclass to its type.
 */
public abstract class MessageContent implements Serializable {}
