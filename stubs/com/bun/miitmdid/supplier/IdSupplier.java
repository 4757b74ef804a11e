// Stand-in for the device-ID SDK's supplier type, which no registry serves: only what the OAID job meets.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();
}
