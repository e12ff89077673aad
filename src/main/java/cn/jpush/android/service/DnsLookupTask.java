/*
 * Looks up a host name on an AsyncTask background thread and writes the answer straight into
 * fields of the PushService it was given, which the service reads afterwards. The constructor
 * clears those fields on the calling thread first, so they never hold an earlier lookup's answer
 * while this one is pending.
 */
package cn.jpush.android.service;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class DnsLookupTask extends AsyncTask {
    String host = "";
    int type = 0;
    final PushService service;

    public DnsLookupTask(PushService service, String host, int type) {
        this.service = service;
        this.host = host;
        this.type = type;
        service.resolvedAddresses = null;
        service.addressesResolved = false;
        service.resolvedAddress = null;
    }

    private Void resolveHost() {
        try {
            service.addressesResolved = false;
            // Type 0 fills the address array and sets the flag only when an array came back; type
            // 1 fills only the single address and leaves the flag false; any other type, or an
            // unknown host, leaves the fields as the constructor cleared them.
            if (0 == type) {
                service.resolvedAddresses = InetAddress.getAllByName(this.host);
                if (service.resolvedAddresses != null) {
                    service.addressesResolved = true;
                }
            } else if (1 == type) {
                service.resolvedAddress = InetAddress.getByName(this.host);
            }
        } catch (UnknownHostException e) {
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.resolveHost();
    }
}
