package com.zalsavan.models.chat;

/** A video part: {@code data} is base64 video data of the given MIME type. */
public record VideoPart(String mimeType, String data) implements ContentPart {
}
