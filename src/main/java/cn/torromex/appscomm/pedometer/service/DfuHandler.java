/*
 * A Handler that holds a DFUUpdateService reference and adds no message handling.
 */
package cn.torromex.appscomm.pedometer.service;

import android.os.Handler;

class DfuHandler extends Handler {
    final DFUUpdateService service;

    DfuHandler(DFUUpdateService service) {
        this.service = service;
    }
}
