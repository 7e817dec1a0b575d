/*
 * Marker interface for l and its builder, adding nothing to MessageLiteOrBuilder.
 */
package com.google.firebase.remoteconfig.m;

import com.google.protobuf.MessageLiteOrBuilder;

public interface m extends
        MessageLiteOrBuilder {
}
