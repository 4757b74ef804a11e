// Stand-in for the device-ID SDK's listener type, which no registry serves: only what the OAID job meets.
package com.bun.miitmdid.interfaces;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
