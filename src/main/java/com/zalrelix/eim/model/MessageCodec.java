package com.zalrelix.eim.model;

/**
 * Combines {@link MessageDecoder} and {@link MessageEncoder}.
 */
public interface MessageCodec extends MessageDecoder, MessageEncoder
{
}
