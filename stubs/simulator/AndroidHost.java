/*
 * Stand-in for the part of Android that Robolectric does not play: creating the app's services
 * when they are bound or started. Robolectric records bindService and startService calls but
 * runs no service; this host creates BluetoothService and ServiceDataCollector and hands their
 * binders to every bindService, and runs (and stops) the services that the app starts.
 */
package simulator;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import raldavex.device.BluetoothService;
import raldavex.measure.ServiceDataCollector;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost
{
    private final Application mApp;
    private final Map<ComponentName, ServiceController<? extends Service>> mStarted = new HashMap<>();
    public final BluetoothService bluetoothService;
    public final ServiceDataCollector dataCollector;

    public AndroidHost(Application app)
    {
        mApp = app;
        // Android creates a bound service on the first bindService. Here both are created at once
        // and never destroyed.
        dataCollector = bind(ServiceDataCollector.class).get();
        bluetoothService = bind(BluetoothService.class).get();
    }

    private <T extends Service> ServiceController<T> bind(Class<T> cls)
    {
        Intent intent = new Intent(mApp, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        ShadowApplication app = shadowOf(mApp);
        app.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, cls),
                controller.get().onBind(intent));
        return controller;
    }

    /** Runs each service that was started since the last call and destroys each one that was stopped. */
    @SuppressWarnings("unchecked")
    public void runServices() throws ClassNotFoundException
    {
        ShadowApplication app = shadowOf(mApp);
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mStarted.remove(intent.getComponent());
            if (controller != null)
                controller.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            // bindService is recorded as a start too; those services already run
            if (intent.getComponent().getClassName().equals(BluetoothService.class.getName())
                    || intent.getComponent().getClassName().equals(ServiceDataCollector.class.getName()))
                continue;
            ServiceController<? extends Service> controller = mStarted.get(intent.getComponent());
            if (controller == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller = Robolectric.buildService(cls, intent).create();
                mStarted.put(intent.getComponent(), controller);
            }
            // Android gives each start a new startId. Here every start gets 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    public <T extends Service> T started(Class<T> cls)
    {
        ServiceController<? extends Service> controller = mStarted.get(new ComponentName(mApp, cls));
        return controller == null ? null : cls.cast(controller.get());
    }
}
