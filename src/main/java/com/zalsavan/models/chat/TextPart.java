package com.zalsavan.models.chat;

/** A plain-text part of a message. */
public record TextPart(String text) implements ContentPart {
}
