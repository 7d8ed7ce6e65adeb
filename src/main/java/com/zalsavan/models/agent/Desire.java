package com.zalsavan.models.agent;

/**
 * Something an agent wants to achieve: its objective, why it wants it, and its priority (a
 * higher number is more urgent).
 */
public record Desire(String objective, String rationale, int priority) {
}
