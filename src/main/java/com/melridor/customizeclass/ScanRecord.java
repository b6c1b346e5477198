package com.melridor.customizeclass;

import java.util.List;
import java.util.UUID;

/**
 * The parts of an LE advertisement the app reads (ContractHelper.parseScanRecord fills it):
 * the advertised service UUIDs, or null when the advertisement lists none.
 */
public class ScanRecord {
    public List<UUID> serviceUuids;

    public ScanRecord() {
    }

    public ScanRecord(List<UUID> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }
}
