/*
 * Fixed set of six values for a FeedItem's kind.
 */
package ru.rentara.camera.live

enum class FeedKind { HINT, USER, AI, CHECK, INFO, ERROR }
