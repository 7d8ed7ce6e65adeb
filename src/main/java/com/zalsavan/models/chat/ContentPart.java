package com.zalsavan.models.chat;

/**
 * One part of a multimodal chat message: text, an image, audio or video.
 */
public sealed interface ContentPart permits TextPart, ImagePart, AudioPart, VideoPart {
}
