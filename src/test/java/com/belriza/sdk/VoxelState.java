/*
 * Stops the SDK's connection monitor when there is one, then clears VoxelAppDialogImpl's and
 * VoxelSDK's static state; both test bases call it around every test.
 */
package com.belriza.sdk;

/**
 * Lets tests of the SDK's callers start them on a Voxel SDK that is not yet initialized.
 */
public final class VoxelState {
    private VoxelState() {
    }

    public static void reset() {
        if (VoxelSDK.getConnectionMonitor() != null) {
            VoxelSDK.getConnectionMonitor().stopMonitoring();
        }
        VoxelAppDialogImpl.resetDialog();
        VoxelSDK.reset();
    }
}
