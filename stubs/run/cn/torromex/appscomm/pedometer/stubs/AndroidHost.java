/*
 * Stand-in for the part of the Android host that Robolectric leaves to its caller: when the app
 * binds one of its own services, Android creates the service and hands the app the service's
 * binder. Compiled only with the tests and the start example.
 */
package cn.torromex.appscomm.pedometer.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.service.DFUUpdateService;
import cn.torromex.appscomm.pedometer.service.SynBluetoothDataNewService;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private AndroidHost() {
    }

    /** Creates each bound service of the app and lets bindService hand on its binder. */
    public static void bindServices(Application app) {
        for (Class<? extends Service> service : new Class[]{SynBluetoothDataNewService.class,
                BluetoothLeServiceNew.class, DFUUpdateService.class}) {
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(intent));
        }
    }
}
