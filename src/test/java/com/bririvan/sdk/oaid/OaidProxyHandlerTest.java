/*
 * Checks that the proxy from OaidProxyHandler.createProxy, used as an IIdentifierListener, passes
 * each OnSupport call's OAID to the given callback in call order. The supplier's value arrives as
 * is, and a null OAID arrives as an empty string.
 */
package com.bririvan.sdk.oaid;

import static org.junit.Assert.assertEquals;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OaidProxyHandlerTest {
    @Test
    public void onSupportDeliversTheSuppliersOaidOrEmpty() {
        List<String> received = new ArrayList<>();
        IIdentifierListener listener = (IIdentifierListener) OaidProxyHandler.createProxy(
                new Class[]{IIdentifierListener.class}, received::add);

        listener.OnSupport(true, () -> "oaid-1234");
        listener.OnSupport(false, () -> null);

        assertEquals(List.of("oaid-1234", ""), received);
    }
}
