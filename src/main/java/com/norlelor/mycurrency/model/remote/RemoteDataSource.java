package com.norlelor.mycurrency.model.remote;

/**
 * An interface to receive data from a remote source.
 */
public interface RemoteDataSource {
}
