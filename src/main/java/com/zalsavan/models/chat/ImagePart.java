package com.zalsavan.models.chat;

/**
 * An image part: {@code data} is base64 image data or an {@code http(s)://} URL, and
 * {@code mimeType} may be null when unknown.
 */
public record ImagePart(String mimeType, String data) implements ContentPart {
}
