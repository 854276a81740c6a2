package com.veldavex.sdk.imageloader.core.assist;

/**
 * Lets choose the type of processing incoming and outgoing requests
 *
 */
public enum QueueProcessingType {
    /**
     * FIFO serves tasks in arrival order, and LIFO serves the newest task first.
     */
    FIFO, LIFO
}
